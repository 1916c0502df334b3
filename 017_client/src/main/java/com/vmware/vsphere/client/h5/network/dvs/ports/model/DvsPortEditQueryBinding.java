package com.vmware.vsphere.client.h5.network.dvs.ports.model;

import com.vmware.cis.data.model.NestedQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPortgroup;

/**
 * Query binding for distributed switch port policies.
 * Description of binded properties:
 * policy -> Portgroup policy
 * isUplink -> Boolean property, indicating if a port is uplink port
 * niocVersion -> Holds the network resource management version,
 * switchData -> Nested binding to distributed switch model
 * isDvsNetworkOffloadEnabled -> Boolean property, indicating if the switch has network offloads enabled
 */
@QueryBinding("DistributedVirtualPortgroup")
public class DvsPortEditQueryBinding {
   /**
    * Every property here is read from the port's DistributedVirtualPortgroup, not from the port
    * itself.
    */
   @Property("DistributedVirtualPortgroup/config/policy")
   public DistributedVirtualPortgroup.PortgroupPolicy policy;

   /**
    * Boxed types, so these can be null; check them before unboxing into primitive fields.
    */
   @Property("DistributedVirtualPortgroup/isUplinkPortgroup")
   public Boolean isUplink;

   @Property("DistributedVirtualPortgroup/networkResourceManagementVersion")
   public Integer niocVersion;

   /**
    * Follows the portgroup's switch reference, so switch properties load in the same query as the
    * portgroup ones.
    */
   @NestedQueryBinding
   @Relationship("DistributedVirtualPortgroup/config/distributedVirtualSwitch")
   public DvsPortEditSwitchQueryBinding switchData;

   @Property("DistributedVirtualPortgroup/dvsNetworkOffloadsEnabled")
   public Boolean isDvsNetworkOffloadEnabled;
}
