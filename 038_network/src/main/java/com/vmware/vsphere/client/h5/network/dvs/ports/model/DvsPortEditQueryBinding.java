/*
 * Query binding over a distributed portgroup that reads its config policy, uplink flag and network
 * resource management version, then follows the portgroup's switch relationship to fill a nested
 * switch binding.
 */
package com.vmware.vsphere.client.h5.network.dvs.ports.model;

import com.vmware.cis.data.model.NestedQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPortgroup;

@QueryBinding("DistributedVirtualPortgroup")
public class DvsPortEditQueryBinding {

   @Property("DistributedVirtualPortgroup/config/policy")
   public DistributedVirtualPortgroup.PortgroupPolicy policy;

   @Property("DistributedVirtualPortgroup/isUplinkPortgroup")
   public Boolean isUplink;

   @Property("DistributedVirtualPortgroup/networkResourceManagementVersion")
   public Integer niocVersion;

   /**
    * The nested binding is resolved against the switch reached through
    * config/distributedVirtualSwitch, so switchData holds that switch's properties, not the
    * portgroup's.
    */
   @Relationship("DistributedVirtualPortgroup/config/distributedVirtualSwitch")
   @NestedQueryBinding
   public DvsPortEditSwitchQueryBinding switchData;
}
