package com.vmware.vsphere.client.h5.network.host.netstack.model;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vim.host.DnsConfig;
import com.vmware.vim.binding.vim.host.IpRouteConfig;
import com.vmware.vim.binding.vim.host.NetStackInstance;
import com.vmware.vim.binding.vim.host.RuntimeInfo;

/**
 * The TCP/IP stack data of a host: its stack instances with their runtime info, and the
 * host-wide route, DNS and vmkernel adapter count used when the host has only the default stack.
 */
@QueryBinding("HostSystem")
public class NetStackData extends IdentifiableQueryBinding {
   @Property("HostSystem/config/network/ipV6Enabled")
   public boolean ipv6Enabled;

   @Property("HostSystem/capability/multipleNetworkStackInstanceSupported")
   public boolean multipleNetworkStackInstanceSupported;

   @Property("HostSystem/config/network/netStackInstance")
   public NetStackInstance[] netStackInstances;

   @Property("HostSystem/runtime/networkRuntimeInfo/netStackInstanceRuntimeInfo")
   public RuntimeInfo.NetStackInstanceRuntimeInfo[] netStackInstanceRuntimeInfo;

   @Property("HostSystem/config/network/ipRouteConfig")
   public IpRouteConfig hostRouteConfig;

   @Property("HostSystem/config/network/dnsConfig")
   public DnsConfig hostDnsConfig;

   @Property("HostSystem/config/network/vnic._length")
   public int vmkernelVnicsCount;
}
