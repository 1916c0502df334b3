// Stands in for the maker's library: only what this project calls.
package com.vmware.appliance.techpreview.networking;

import java.util.List;

import com.vmware.vapi.bindings.Service;
import com.vmware.vapi.bindings.client.InvocationConfig;

/** The IPv6 settings of the network interfaces. */
public interface Ipv6 extends Service {
   List<Ipv6Types.IPv6ConfigReadOnly> get(List<String> interfaces);
   List<Ipv6Types.IPv6ConfigReadOnly> get(List<String> interfaces, InvocationConfig invocationConfig);
   List<Ipv6Types.IPv6ConfigReadOnly> list();
   List<Ipv6Types.IPv6ConfigReadOnly> list(InvocationConfig invocationConfig);
   void set(List<Ipv6Types.IPv6Config> config);
   void set(List<Ipv6Types.IPv6Config> config, InvocationConfig invocationConfig);
}
