/*
 * Query binding that reads, for a portgroup, the networkOffloadsEnabled property of the switch it
 * belongs to.
 */
package com.vmware.vsphere.client.h5.network.dvs.offloads;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;

@QueryBinding("DistributedVirtualPortgroup")
public class DvpgOffloadsData extends IdentifiableQueryBinding {
   /**
    * The relationship follows the portgroup's config to its switch, and the property is read on
    * that switch rather than on the portgroup.
    */
   @Relationship({"DistributedVirtualPortgroup/config/distributedVirtualSwitch"})
   @Property({"VmwareDistributedVirtualSwitch/networkOffloadsEnabled"})
   public Boolean networkOffloadsEnabled;

}
