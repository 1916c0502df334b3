// Stands in for the maker's library: only what this project calls.
package com.vmware.appliance.system;

import com.vmware.vapi.bindings.Service;
import com.vmware.vapi.bindings.client.InvocationConfig;

/** The time the appliance is up (seconds). */
public interface Uptime extends Service {
   double get();
   double get(InvocationConfig invocationConfig);
}
