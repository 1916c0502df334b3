// Stands in for the maker's library: only what this project calls.
package com.vmware.appliance.networking.dns;

import com.vmware.vapi.bindings.Service;
import com.vmware.vapi.bindings.client.InvocationConfig;

/** The host name of the appliance. */
public interface Hostname extends Service {
   String get();
   String get(InvocationConfig invocationConfig);
   void set(String name);
   void set(String name, InvocationConfig invocationConfig);
}
