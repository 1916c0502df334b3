/*
 * Declares a HostSystem query binding that reads port groups, NIC teaming policy names and
 * standard network specs. It also nests the physical adapter details binding, so a single query
 * returns pnic, switch and hint data as well.
 */
package com.vmware.vsphere.client.h5.network.host.portgroup.model;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.NestedQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vim.host.PortGroup;
import com.vmware.vsphere.client.h5.network.host.pnic.model.HostPnicDetailsData;
import com.vmware.vsphere.client.network.switchdiagram.api.spec.StandardNetworkSpec;

@QueryBinding("HostSystem")
public class PortgroupDetailsData extends IdentifiableQueryBinding {

   @Property("HostSystem/config/network/portgroup")
   public PortGroup[] portgroups;

   @Property("HostSystem/config/capabilities/nicTeamingPolicy")
   public String[] nicTeamingPolicy;

   @Property("HostSystem/standardNetworkSpec")
   public StandardNetworkSpec[] standardNetworkSpec;

   /**
    * Nested binding: its own property paths are resolved against the same host as part of this
    * query.
    */
   @NestedQueryBinding
   public HostPnicDetailsData hostPnicDetailsData;
}
