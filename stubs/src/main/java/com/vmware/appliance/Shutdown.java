// Stands in for the maker's library: only what this project calls.
package com.vmware.appliance;

import com.vmware.vapi.bindings.Service;
import com.vmware.vapi.bindings.client.InvocationConfig;

/** Restarts or powers off the appliance after a delay (in minutes). */
public interface Shutdown extends Service {
   void reboot(long delay, String reason);
   void reboot(long delay, String reason, InvocationConfig invocationConfig);
   void poweroff(long delay, String reason);
}
