// Stands in for the maker's library: only what this project calls.
package com.vmware.vcenter.identity;

import java.util.List;

import com.vmware.vapi.bindings.Service;
import com.vmware.vapi.bindings.client.InvocationConfig;

/** The identity providers of vCenter. */
public interface Providers extends Service {
   ProvidersTypes.Info get(String provider, InvocationConfig invocationConfig);
   List<ProvidersTypes.Summary> list(InvocationConfig invocationConfig);
}
