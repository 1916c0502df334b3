// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.host;

import com.vmware.vim.binding.vmodl.DataObject;

public class NetworkInfo extends DataObject {
   private static final long serialVersionUID = 1L;

   public VirtualSwitch[] vswitch;
   public HostProxySwitch[] proxySwitch;
   public PortGroup[] portgroup;
   public PhysicalNic[] pnic;
   public VirtualNic[] vnic;
   public VirtualNic[] consoleVnic;
   public DnsConfig dnsConfig;
   public IpRouteConfig ipRouteConfig;
   public Boolean ipV6Enabled;
   public NetStackInstance[] netStackInstance;
   public OpaqueNetworkInfo[] opaqueNetwork;
   public OpaqueSwitch[] opaqueSwitch;
   public RdmaDevice[] rdmaDevice;
   public IpRouteTableInfo routeTableInfo;

   public VirtualSwitch[] getVswitch() {
      return vswitch;
   }

   public HostProxySwitch[] getProxySwitch() {
      return proxySwitch;
   }

   public PortGroup[] getPortgroup() {
      return portgroup;
   }

   public PhysicalNic[] getPnic() {
      return pnic;
   }

   public VirtualNic[] getVnic() {
      return vnic;
   }

   public OpaqueSwitch[] getOpaqueSwitch() {
      return opaqueSwitch;
   }
}
