// Stands in for the maker's library: only what this project calls.
package com.vmware.appliance.health;

import com.vmware.vapi.bindings.Service;
import com.vmware.vapi.bindings.client.InvocationConfig;

/** The health of the swap of the appliance. */
public interface Swap extends Service {
   HealthLevel get();
   HealthLevel get(InvocationConfig invocationConfig);
}
