// Stands in for the maker's library: only what this project calls.
package com.vmware.vcenter.hvc;

import java.util.List;

import com.vmware.vapi.bindings.Service;
import com.vmware.vapi.bindings.client.AsyncCallbackFuture;
import com.vmware.vapi.bindings.client.InvocationConfig;

/** The linked domains of this vCenter. */
public interface Links extends Service {
   void list(AsyncCallbackFuture<List<LinksTypes.Summary>> asyncCallback, InvocationConfig invocationConfig);
}
