// Stands in for the maker's library: only what this project calls.
package com.vmware.appliance.techpreview.networking;

import java.util.List;

import com.vmware.vapi.bindings.Service;
import com.vmware.vapi.bindings.client.InvocationConfig;

/** The IPv4 settings of the network interfaces. */
public interface Ipv4 extends Service {
   List<Ipv4Types.IPv4ConfigReadOnly> get(List<String> interfaces);
   List<Ipv4Types.IPv4ConfigReadOnly> get(List<String> interfaces, InvocationConfig invocationConfig);
   List<Ipv4Types.IPv4ConfigReadOnly> list();
   List<Ipv4Types.IPv4ConfigReadOnly> list(InvocationConfig invocationConfig);
   void set(List<Ipv4Types.IPv4Config> config);
   void set(List<Ipv4Types.IPv4Config> config, InvocationConfig invocationConfig);
   void renew(List<String> interfaces);
}
