package com.vmware.vsphere.client.h5.network.dvs.model;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vim.DistributedVirtualSwitch;

/**
 * Binds the whole FeatureCapability object in one property instead of individual flags. The LACP
 * version is a String, while the NIOC version is an int.
 */
@QueryBinding("AnyDistributedVirtualSwitch")
public class DvsFeaturesQueryBinding extends IdentifiableQueryBinding {

   /**
    * The switch capability.
    */
   @Property("AnyDistributedVirtualSwitch/capability/featuresSupported")
   public DistributedVirtualSwitch.FeatureCapability featureCapability;

   /**
    * The version of the Link Aggregation Control Protocol currently in use with 
    * the distributed virtual switch.
    */
   @Property("AnyDistributedVirtualSwitch/config/lacpApiVersion")
   public String lacpApiVersion;

   /**
    * The version of the Network I/O control in use with the distributed virtual switch.
    */
   @Property("AnyDistributedVirtualSwitch/networkResourceManagementVersion")
   public int networkResourceManagementVersion;
}
