/*
 * Declares a query binding over HostSystem: when fetched for a host reference, each public field
 * is filled from the host property path in its @Property annotation. Together the fields hold the
 * vnics, network stacks, routing, DNS and capability flags read when editing a virtual adapter.
 */
package com.vmware.vsphere.client.h5.network.host.vnic.impl;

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
 * The binding class for the host network data needed when editing a vnic.
 */
@QueryBinding("HostSystem")
public class EditHostVnicQueryBinding extends IdentifiableQueryBinding {

   @Property("HostSystem/config/network/vnic")
   public VirtualNic[] virtualNics;

   @Property("HostSystem/config/network/netStackInstance")
   public NetStackInstance[] netStackInstance;

   @Property("HostSystem/config/network/ipRouteConfig")
   public IpRouteConfig ipRouteConfig;

   @Property("HostSystem/runtime/networkRuntimeInfo/netStackInstanceRuntimeInfo")
   public RuntimeInfo.NetStackInstanceRuntimeInfo[] netStackInstanceRuntimeInfos;

   /**
    * The field name differs from its source: it carries the multipleNetworkStackInstanceSupported
    * capability.
    */
   @Property("HostSystem/capability/multipleNetworkStackInstanceSupported")
   public boolean isTcpIpStackSupported;

   @Property("HostSystem/config/virtualNicManagerInfo")
   public VirtualNicManagerInfo vnicManagerInfo;

   /**
    * Filled from hbrNicSelectionSupported, not from a property named after the field.
    */
   @Property("HostSystem/capability/hbrNicSelectionSupported")
   public boolean isVrTrafficSupported;

   @Property("HostSystem/capability/vrNfcNicSelectionSupported")
   public boolean isVrNfcTrafficSupported;

   /**
    * Filled from provisioningNicSelectionSupported.
    */
   @Property("HostSystem/capability/provisioningNicSelectionSupported")
   public boolean isProvisioningNfcTrafficSupported;

   /**
    * This path sits directly on HostSystem, outside the config and capability branches used by the
    * other fields.
    */
   @Property("HostSystem/hostNetworkCapability")
   public HostNetworkCapability hostNetworkCapability;

   @Property("HostSystem/config/network/ipV6Enabled")
   public boolean isIpv6Enabled;

   @Property("HostSystem/config/network/dnsConfig")
   public DnsConfig dnsConfig;

   @Property("HostSystem/capability/gatewayOnNicSupported")
   public boolean isGatewayFeatureSupported;

}
