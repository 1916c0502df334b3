/*
 * Binds a HostSystem to the data its VMkernel adapter views read: network configuration, virtual
 * NIC manager info, network stack instances, the service distributed port groups reached through a
 * relationship, and capability flags pulled in as a nested binding.
 */
package com.vmware.vsphere.client.h5.network.host.vnic.model;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.NestedQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;
import com.vmware.vim.binding.vim.host.NetStackInstance;
import com.vmware.vim.binding.vim.host.NetworkInfo;
import com.vmware.vim.binding.vim.host.VirtualNicManagerInfo;
import com.vmware.vsphere.client.h5.network.dvportgroup.model.DvPortgroupData;

@QueryBinding("HostSystem")
public final class HostNetworkData extends IdentifiableQueryBinding {

   /**
    * Each element is a query binding of its own, fetched across the serviceDvpg relationship of
    * this host.
    */
   @NestedQueryBinding
   @Relationship("HostSystem/serviceDvpg")
   public DvPortgroupData[] dvPortgroupData;

   @Property("HostSystem/config/network")
   public NetworkInfo networkInfo;

   @Property("HostSystem/config/virtualNicManagerInfo")
   public VirtualNicManagerInfo vnicManagerInfo;

   @Property("HostSystem/config/network/netStackInstance")
   public NetStackInstance[] netStackInstance;

   @NestedQueryBinding
   public HostVnicFeatures hostVnicSupportedFeatures;
}
