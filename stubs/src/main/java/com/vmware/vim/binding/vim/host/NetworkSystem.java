// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.host;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;

public interface NetworkSystem extends ManagedObject {
   NetworkInfo getNetworkInfo();
   DnsConfig getDnsConfig();
   void refresh();
   PhysicalNic.NetworkHint[] queryNetworkHint(String[] device);
   void addPortGroup(PortGroup.Specification portgrp);
   void updatePortGroup(String pgName, PortGroup.Specification portgrp);
   void removePortGroup(String pgName);
   void removePortGroup(String pgName, Future<Void> result);
   String addVirtualNic(String portgroup, VirtualNic.Specification nic);
   void addVirtualNic(String portgroup, VirtualNic.Specification nic, Future<String> result);
   void updateVirtualNic(String device, VirtualNic.Specification nic);
   void updateVirtualNic(String device, VirtualNic.Specification nic, Future<Void> result);
   void removeVirtualNic(String device);
   void removeVirtualNic(String device, Future<Void> result);
   String addServiceConsoleVirtualNic(String portgroup, VirtualNic.Specification nic);
   void addServiceConsoleVirtualNic(String portgroup, VirtualNic.Specification nic, Future<String> result);
   void updateServiceConsoleVirtualNic(String device, VirtualNic.Specification nic);
   void removeServiceConsoleVirtualNic(String device);
   void updateVirtualSwitch(String vswitchName, VirtualSwitch.Specification spec);
   void removeVirtualSwitch(String vswitchName);
   void updateDnsConfig(DnsConfig config);
   void updateIpRouteConfig(IpRouteConfig config);
   void updateIpRouteConfig(IpRouteConfig config, Future<Void> result);
   void updateConsoleIpRouteConfig(IpRouteConfig config);
   void updatePhysicalNicLinkSpeed(String device, PhysicalNic.LinkSpeedDuplex linkSpeed);
   NetworkConfig.Result updateNetworkConfig(NetworkConfig config, String changeMode);
   void updateNetworkConfig(NetworkConfig config, String changeMode, Future<NetworkConfig.Result> result);
}
