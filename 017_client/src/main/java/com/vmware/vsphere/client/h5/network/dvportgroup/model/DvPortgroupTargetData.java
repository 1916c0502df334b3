package com.vmware.vsphere.client.h5.network.dvportgroup.model;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;
import com.vmware.vise.core.model.annotation.Dto;

/**
 * {@link DvPortgroupTargetData} is used to get data of distributed virtual portgroup. It
 * exposes only the <code>key</code> and the uuid of the distributed virtual switch
 * to which this portgroup belongs.
 */
@Dto
@QueryBinding("DistributedVirtualPortgroup")
public class DvPortgroupTargetData extends IdentifiableQueryBinding {
   /**
    * Identifier of the distributed virtual portgroup.
    */
   @Property("DistributedVirtualPortgroup/key")
   public String key;

   /**
    * UUID of the distributed virtual switch to which this portgroup belongs to.
    */
   @Relationship("DistributedVirtualPortgroup/config/distributedVirtualSwitch")
   @Property("AnyDistributedVirtualSwitch/uuid")
   public String dvSwitchUuid;
}
