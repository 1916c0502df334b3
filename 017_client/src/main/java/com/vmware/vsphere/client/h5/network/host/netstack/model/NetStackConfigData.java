/*
 * Declares a HostSystem query binding whose fields are filled from the listed host property paths.
 * It reads the network stack instances, the capability flag for multiple stacks, host DNS config,
 * virtual NICs, IP route config, the IPv6 flag, the route table and per-stack runtime info. The
 * two Boolean fields are boxed, so a property the query does not return can be left null rather
 * than read as false.
 */
package com.vmware.vsphere.client.h5.network.host.netstack.model;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vim.host.DnsConfig;
import com.vmware.vim.binding.vim.host.IpRouteConfig;
import com.vmware.vim.binding.vim.host.IpRouteTableInfo;
import com.vmware.vim.binding.vim.host.NetStackInstance;
import com.vmware.vim.binding.vim.host.RuntimeInfo;
import com.vmware.vim.binding.vim.host.VirtualNic;

@QueryBinding("HostSystem")
public class NetStackConfigData extends IdentifiableQueryBinding {
   @Property("HostSystem/config/network/netStackInstance")
   public NetStackInstance[] netStackInstances;

   @Property("HostSystem/capability/multipleNetworkStackInstanceSupported")
   public Boolean multipleNetworkStackInstanceSupported;

   @Property("HostSystem/config/network/dnsConfig")
   public DnsConfig hostDnsConfig;

   @Property("HostSystem/config/network/vnic")
   public VirtualNic[] vnics;

   @Property("HostSystem/config/network/ipRouteConfig")
   public IpRouteConfig ipRouteConfig;

   @Property("HostSystem/config/network/ipV6Enabled")
   public Boolean ipv6Enabled;

   @Property("HostSystem/config/network/routeTableInfo")
   public IpRouteTableInfo ipRouteTableInfo;

   /**
    * Read from the runtime branch of the host, not from config, so it is kept apart from the
    * configured stack instances above.
    */
   @Property("HostSystem/runtime/networkRuntimeInfo/netStackInstanceRuntimeInfo")
   public RuntimeInfo.NetStackInstanceRuntimeInfo[] netStackInstanceRuntimeInfo;
}
