/*
 * Binds a switch's feature capabilities, LACP API version, network resource management version and
 * network offload spec id to fields through the data query. Each @Property path names the switch
 * attribute that fills its field.
 */
package com.vmware.vsphere.client.h5.network.dvs.model;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vim.DistributedVirtualSwitch;

/**
 * Holds feature capabilities for a switch
 *
 */
@QueryBinding("AnyDistributedVirtualSwitch")
public class DvsFeaturesQueryBinding extends IdentifiableQueryBinding{
   /**
    * Fetches the whole featuresSupported object rather than single flags.
    */
   @Property("AnyDistributedVirtualSwitch/capability/featuresSupported")
   public DistributedVirtualSwitch.FeatureCapability featureCapability;

   @Property("AnyDistributedVirtualSwitch/config/lacpApiVersion")
   public String lacpApiVersion;

   @Property("AnyDistributedVirtualSwitch/networkResourceManagementVersion")
   public int networkResourceManagementVersion;

   @Property("AnyDistributedVirtualSwitch/config/networkOffloadSpecId")
   public String networkOffloadSpecId;
}
