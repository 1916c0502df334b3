package com.vmware.vsphere.client.h5.network.dvs.ports.model;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;

/**
 * Used to check if the traffic filter feature is supported on the dvs port's parent switch
 * and whether network offloads are enabled on it.
 */
@QueryBinding("AnyDistributedVirtualSwitch")
public class DvsPortTrafficFilterFeatureData extends IdentifiableQueryBinding {
   /**
    * Boxed, so either flag can be null; unboxing without a check throws NullPointerException.
    */
   @Property("AnyDistributedVirtualSwitch/capability/featuresSupported/networkFilterSupported")
   public Boolean trafficFilterSupported;

   @Property("AnyDistributedVirtualSwitch/networkOffloadsEnabled")
   public Boolean isNetworkOffloadsEnabled;
}
