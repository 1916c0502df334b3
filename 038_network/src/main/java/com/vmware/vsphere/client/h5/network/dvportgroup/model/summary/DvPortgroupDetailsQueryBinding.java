/*
 * Declares the query shape for one distributed portgroup: summary fields, its VM and host lists
 * reduced to counts, the resource pool key and management version. A nested binding pulls the
 * related switch's data in the same query.
 */
package com.vmware.vsphere.client.h5.network.dvportgroup.model.summary;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.NestedQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;

@QueryBinding("DistributedVirtualPortgroup")
public class DvPortgroupDetailsQueryBinding extends IdentifiableQueryBinding {

   @Property("DistributedVirtualPortgroup/summary/ipPoolName")
   public String ipPoolName;

   /**
    * A Boolean wrapper, so an absent value can stay null rather than default to false.
    */
   @Property("DistributedVirtualPortgroup/isUplinkPortgroup")
   public Boolean isUplink;

   @Property("DistributedVirtualPortgroup/allNormalVMOrPrimaryFTVM/length")
   public int numVms;

   @Property("DistributedVirtualPortgroup/host/length")
   public int numHosts;

   @Property("DistributedVirtualPortgroup/config/vmVnicNetworkResourcePoolKey")
   public String resourcePoolKey;

   @Property("DistributedVirtualPortgroup/networkResourceManagementVersion")
   public int niocVersion;

   @NestedQueryBinding
   @Relationship("DistributedVirtualPortgroup/config/distributedVirtualSwitch")
   public DvPortgroupDetailsSwitchQueryBinding dvsDetails;
}
