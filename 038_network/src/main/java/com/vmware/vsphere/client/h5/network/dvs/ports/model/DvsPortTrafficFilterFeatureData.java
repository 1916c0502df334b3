/*
 * Query binding that reads whether a distributed switch reports network filter support, extending
 * IdentifiableQueryBinding.
 */
package com.vmware.vsphere.client.h5.network.dvs.ports.model;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;

@QueryBinding("AnyDistributedVirtualSwitch")
public class DvsPortTrafficFilterFeatureData extends IdentifiableQueryBinding {

   /**
    * Boxed, so it can be null; unboxing it directly would throw.
    */
   @Property("AnyDistributedVirtualSwitch/capability/featuresSupported/networkFilterSupported")
   public Boolean trafficFilterSupported;
}
