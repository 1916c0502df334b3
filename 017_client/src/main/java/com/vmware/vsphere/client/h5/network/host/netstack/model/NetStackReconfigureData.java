/*
 * Declares a HostSystem query binding that reads the host's network stack instances,
 * multiple-stack capability and DNS config, plus a reference to its network system managed object.
 * Unlike the config binding, it reads no routes, virtual NICs or runtime info.
 */
package com.vmware.vsphere.client.h5.network.host.netstack.model;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vim.host.DnsConfig;
import com.vmware.vim.binding.vim.host.NetStackInstance;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

@QueryBinding("HostSystem")
public class NetStackReconfigureData extends IdentifiableQueryBinding {
   @Property("HostSystem/config/network/netStackInstance")
   public NetStackInstance[] netStackInstances;

   @Property("HostSystem/capability/multipleNetworkStackInstanceSupported")
   public Boolean multipleNetworkStackInstanceSupported;

   @Property("HostSystem/config/network/dnsConfig")
   public DnsConfig hostDnsConfig;

   @Property("HostSystem/configManager/networkSystem")
   public ManagedObjectReference networkSystemRef;
}
