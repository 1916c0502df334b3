// Stands in for the maker's library: only what this project calls.
package com.vmware.appliance.techpreview.networking.firewall.addr;

import java.util.List;

import com.vmware.vapi.bindings.Service;
import com.vmware.vapi.bindings.client.InvocationConfig;

/** The inbound firewall rules of the appliance, in order. */
public interface Inbound extends Service {
   List<InboundTypes.FirewallAddressRule> list();
   List<InboundTypes.FirewallAddressRule> list(InvocationConfig invocationConfig);
   void set(List<InboundTypes.FirewallAddressRule> rules);
   void set(List<InboundTypes.FirewallAddressRule> rules, InvocationConfig invocationConfig);
   void add(long position, InboundTypes.FirewallAddressRule rule);
}
