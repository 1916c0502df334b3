/*
 * Identifiable query model pairing a portgroup's key with the UUID of its switch. The UUID is read
 * through the portgroup's switch relationship as one flattened property.
 */
package com.vmware.vsphere.client.h5.network.dvportgroup.model;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;

@QueryBinding("DistributedVirtualPortgroup")
public class DvPortgroupTargetData extends IdentifiableQueryBinding {

   @Property("DistributedVirtualPortgroup/key")
   public String key;

   @Relationship("DistributedVirtualPortgroup/config/distributedVirtualSwitch")
   @Property("AnyDistributedVirtualSwitch/uuid")
   public String dvSwitchUuid;

}
