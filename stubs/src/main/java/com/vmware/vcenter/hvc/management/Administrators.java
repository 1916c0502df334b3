// Stands in for the maker's library: only what this project calls.
package com.vmware.vcenter.hvc.management;

import java.util.Set;

import com.vmware.vapi.bindings.Service;
import com.vmware.vapi.bindings.client.InvocationConfig;

/** The cloud administrators of the linked domains. */
public interface Administrators extends Service {
   Set<String> get(InvocationConfig invocationConfig);
}
