package com.vmware.vsphere.client.h5.network.dvportgroup.trafficfilter;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;

/**
 * Holder of traffic filter feature data the select query for a DVPG is using.
 */
@QueryBinding("DistributedVirtualPortgroup")
public class DvpgTrafficFilterFeatureData extends IdentifiableQueryBinding {
   
   /**
    * This is read from the switch the portgroup belongs to, not from the portgroup. It is boxed,
    * so an unreported value stays null.
    */
   @Relationship("DistributedVirtualPortgroup/config/distributedVirtualSwitch")
   @Property(value = "AnyDistributedVirtualSwitch/capability/featuresSupported/networkFilterSupported")
   public Boolean trafficFilterSupported;
}
