/*
 * Binds a switch's PVLAN map, uplink names, LACP groups, LACP version and capability, MAC learning
 * support and UUID to fields through the data query. Unlike the other bindings, it extends no base
 * class, and it reads the switch UUID as a plain property.
 */
package com.vmware.vsphere.client.h5.network.dvs.model;

import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch;

@QueryBinding("AnyDistributedVirtualSwitch")
public class DvsPolicyData {

   @Property("AnyDistributedVirtualSwitch/config/pvlanConfig")
   public VmwareDistributedVirtualSwitch.PvlanMapEntry[] pvlanMapEntry;

   @Property("AnyDistributedVirtualSwitch/config/uplinkPortPolicy/uplinkPortName")
   public String[] uplinkNames;
   
   @Property("AnyDistributedVirtualSwitch/config/lacpGroupConfig")
   public VmwareDistributedVirtualSwitch.LacpGroupConfig[] lags;
   
   @Property("AnyDistributedVirtualSwitch/config/lacpApiVersion")
   public String lacpVersion;
   
   @Property("AnyDistributedVirtualSwitch/capability/featuresSupported/lacpCapability")
   public VmwareDistributedVirtualSwitch.LacpFeatureCapability lacpCapability;
   
   /**
    * A boxed Boolean that stays null if the query never sets it, so unbox it with care.
    */
   @Property("AnyDistributedVirtualSwitch/capability/featuresSupported/macLearningSupported")
   public Boolean macLearningSupported;
   
   @Property("AnyDistributedVirtualSwitch/uuid")
   public String dvsUuid;
}
