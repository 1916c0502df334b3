// Stands in for the maker's library: only what this project calls.
package com.vmware.appliance.system;

import com.vmware.vapi.bindings.Service;
import com.vmware.vapi.bindings.client.InvocationConfig;

/** The version of the appliance. */
public interface Version extends Service {
   VersionTypes.Info get();
   VersionTypes.Info get(InvocationConfig invocationConfig);
}
