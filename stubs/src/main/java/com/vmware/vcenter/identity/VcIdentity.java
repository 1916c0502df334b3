// Stands in for the maker's library: only what this project calls.
package com.vmware.vcenter.identity;

import com.vmware.vapi.bindings.Service;
import com.vmware.vapi.bindings.client.InvocationConfig;

/** The identity settings of vCenter itself. */
public interface VcIdentity extends Service {
   VcIdentityTypes.Info get(InvocationConfig invocationConfig);
}
