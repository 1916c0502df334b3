/*
 * Query binding that loads, for one distributed portgroup, its switch reference plus two
 * capabilities read from that switch by following the switch relationship.
 */
package com.vmware.vsphere.client.h5.network.dvportgroup.ports;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

@QueryBinding("DistributedVirtualPortgroup")
public class DvPortgroupPortsViewData extends IdentifiableQueryBinding {

   @Property("DistributedVirtualPortgroup/config/distributedVirtualSwitch")
   public ManagedObjectReference dvsRef;

   /**
    * Boxed types let an absent value stay null, and getPortsViewData treats null as false.
    */
   @Relationship("DistributedVirtualPortgroup/config/distributedVirtualSwitch")
   @Property("AnyDistributedVirtualSwitch/capability/featuresSupported/networkFilterSupported")
   public Boolean trafficFilterSupported;

   @Relationship("DistributedVirtualPortgroup/config/distributedVirtualSwitch")
   @Property("VmwareDistributedVirtualSwitch/networkOffloadsEnabled")
   public Boolean isNetworkOffloadsEnabled;
}
