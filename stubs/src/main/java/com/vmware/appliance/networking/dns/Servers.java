// Stands in for the maker's library: only what this project calls.
package com.vmware.appliance.networking.dns;

import com.vmware.vapi.bindings.Service;
import com.vmware.vapi.bindings.client.InvocationConfig;

/** The DNS servers. */
public interface Servers extends Service {
   ServersTypes.DNSServerConfig get();
   ServersTypes.DNSServerConfig get(InvocationConfig invocationConfig);
   void set(ServersTypes.DNSServerConfig config);
   void set(ServersTypes.DNSServerConfig config, InvocationConfig invocationConfig);
   void add(String server);
}
