/*
 * Declares the host properties that one data query on HostSystem returns, and fills each public
 * field from the property path in its annotation. The fields cover the host's virtual NICs, its
 * TCP/IP stack instances and their runtime info, IP route and DNS configuration, and a set of
 * capability flags. The class holds no logic; callers read the fields after the query fills them.
 */
package com.vmware.vsphere.client.h5.network.host.vnic.model.edit;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vim.host.DnsConfig;
import com.vmware.vim.binding.vim.host.IpRouteConfig;
import com.vmware.vim.binding.vim.host.NetStackInstance;
import com.vmware.vim.binding.vim.host.RuntimeInfo;
import com.vmware.vim.binding.vim.host.VirtualNic;
import com.vmware.vim.binding.vim.host.VirtualNicManagerInfo;
import com.vmware.vsphere.client.modules.api.network.HostNetworkCapability;

/**
 * Query binding class for obtaining host information.
 */
@QueryBinding("HostSystem")
public class EditHostVnicQueryBinding extends IdentifiableQueryBinding {
   // array of all vnics attached to the host
   @Property("HostSystem/config/network/vnic")
   public VirtualNic[] virtualNics;

   @Property("HostSystem/config/network/netStackInstance")
   public NetStackInstance[] netStackInstance;

   @Property("HostSystem/config/network/ipRouteConfig")
   public IpRouteConfig ipRouteConfig;

   @Property("HostSystem/runtime/networkRuntimeInfo/netStackInstanceRuntimeInfo")
   public RuntimeInfo.NetStackInstanceRuntimeInfo[] netStackInstanceRuntimeInfos;

   /**
    * Filled from the multiple-network-stack-instance capability, so the field name does not match
    * its path.
    */
   @Property("HostSystem/capability/multipleNetworkStackInstanceSupported")
   public boolean isTcpIpStackSupported;

   @Property("HostSystem/config/virtualNicManagerInfo")
   public VirtualNicManagerInfo vnicManagerInfo;

   /**
    * Comes from hbrNicSelectionSupported; the field name says VR where the path says hbr.
    */
   @Property("HostSystem/capability/hbrNicSelectionSupported")
   public boolean isVrTrafficSupported;

   @Property("HostSystem/capability/vrNfcNicSelectionSupported")
   public boolean isVrNfcTrafficSupported;

   @Property("HostSystem/capability/provisioningNicSelectionSupported")
   public boolean isProvisioningNfcTrafficSupported;

   @Property("HostSystem/hostNetworkCapability")
   public HostNetworkCapability hostNetworkCapability;

   /**
    * Host-wide IPv6 flag read from the network config, not a per-adapter setting.
    */
   @Property("HostSystem/config/network/ipV6Enabled")
   public boolean isIpv6Enabled;

   @Property("HostSystem/config/network/dnsConfig")
   public DnsConfig dnsConfig;

   @Property("HostSystem/capability/gatewayOnNicSupported")
   public boolean isGatewayFeatureSupported;
}
