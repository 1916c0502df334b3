/*
 * Collects, from one HostSystem query, the network stack, routing, DNS and vNIC data plus two
 * capability flags that HostVnicIpRoutingInfo is composed from. It has no logic of its own.
 */
package com.vmware.vsphere.client.h5.network.host.wizard.addnetworking.model;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vim.host.DnsConfig;
import com.vmware.vim.binding.vim.host.IpRouteConfig;
import com.vmware.vim.binding.vim.host.NetStackInstance;
import com.vmware.vim.binding.vim.host.VirtualNic;

/**
 * Model that encapsulates the data needed to compose {@link HostVnicIpRoutingInfo} instance
 */
@QueryBinding("HostSystem")
public class HostVnicIpRoutingData extends IdentifiableQueryBinding {

   @Property("HostSystem/capability/multipleNetworkStackInstanceSupported")
   public boolean isTcpIpStackSupported;

   @Property("HostSystem/config/network/netStackInstance")
   public NetStackInstance[] netStackInstances;

   @Property("HostSystem/config/network/ipRouteConfig")
   public IpRouteConfig ipRouteConfig;

   @Property("HostSystem/config/network/dnsConfig")
   public DnsConfig dnsConfig;

   /**
    * Console vNICs and regular vNICs come from separate properties, so both arrays are needed to
    * cover both kinds of interface.
    */
   @Property("HostSystem/config/network/consoleVnic")
   public VirtualNic[] consoleVnic;

   @Property("HostSystem/config/network/vnic")
   public VirtualNic[] vnic;

   @Property("HostSystem/capability/gatewayOnNicSupported")
   public boolean isGatewayFeatureSupported;

}
