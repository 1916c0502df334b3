package com.vmware.vsphere.client.h5.network.dvs.model;

import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch;

/** 
 * QueryBinding entity for Dvs policy data like Private VLAN data.
 */
@QueryBinding("VmwareDistributedVirtualSwitch")
public class DvsPolicyData {
   /**
    * Private VLAN map entry data
    */
   @Property("VmwareDistributedVirtualSwitch/config/pvlanConfig")
   public VmwareDistributedVirtualSwitch.PvlanMapEntry[] pvlanMapEntry;
  
   /**
    * Uplink port names
    */
   @Property("VmwareDistributedVirtualSwitch/config/uplinkPortPolicy/uplinkPortName")
   public String[] uplinkNames;
   
   /**
    * Link Aggregation Groups
    */
   @Property("VmwareDistributedVirtualSwitch/config/lacpGroupConfig")
   public VmwareDistributedVirtualSwitch.LacpGroupConfig[] lags;

   /**
    * Lacp version
    */
   @Property("VmwareDistributedVirtualSwitch/config/lacpApiVersion")
   public String lacpVersion;

   /**
    * Describes LACP support functionality.
    */
   @Property("VmwareDistributedVirtualSwitch/capability/featuresSupported/lacpCapability")
   public VmwareDistributedVirtualSwitch.LacpFeatureCapability lacpCapability;
}
