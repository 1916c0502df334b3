// Stands in for the maker's library: only what this project calls.
package com.vmware.appliance.access;

import com.vmware.vapi.bindings.Service;
import com.vmware.vapi.bindings.client.InvocationConfig;

/** Whether the console command line is enabled. */
public interface Consolecli extends Service {
   Boolean get();
   Boolean get(InvocationConfig invocationConfig);
   void set(boolean enabled);
   void set(boolean enabled, InvocationConfig invocationConfig);
}
