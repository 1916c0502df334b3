/*
 * Query binding on HostSystem that loads a host's firewall and service configuration and exposes
 * the full converted connection list. Both raw inputs are transient.
 */
package com.vmware.vsphere.client.h5.host.model;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vim.host.FirewallInfo;
import com.vmware.vim.binding.vim.host.ServiceInfo;
import com.vmware.vsphere.client.h5.host.util.FirewallInfoConverter;

@QueryBinding("HostSystem")
public class FirewallSettingsData extends IdentifiableQueryBinding {
   @Property("HostSystem/config/firewall")
   public transient FirewallInfo firewallInfo;

   @Property("HostSystem/config/service")
   public transient ServiceInfo serviceInfo;

   public FirewallConnection[] getConnections() {
      // Unlike FirewallData.getConnections, this returns every converted connection unchanged:
      // enabled or not, with or without ports.
      FirewallConnection[] connections = FirewallInfoConverter.toFirewallConnections(firewallInfo, serviceInfo);
      return connections;
   }
}
