// Stands in for the maker's library: only what this project calls.
package com.vmware.appliance.access;

import com.vmware.vapi.bindings.Service;
import com.vmware.vapi.bindings.client.InvocationConfig;

/** The shell of the appliance. */
public interface Shell extends Service {
   ShellTypes.ShellConfig get();
   ShellTypes.ShellConfig get(InvocationConfig invocationConfig);
   void set(ShellTypes.ShellConfig config);
   void set(ShellTypes.ShellConfig config, InvocationConfig invocationConfig);
}
