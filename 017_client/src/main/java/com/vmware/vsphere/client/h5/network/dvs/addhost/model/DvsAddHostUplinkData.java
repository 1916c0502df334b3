package com.vmware.vsphere.client.h5.network.dvs.addhost.model;

import com.vmware.cis.data.model.NestedQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch;
import com.vmware.vise.core.model.annotation.Dto;

/**
 * data related to a distributed virtual switch, required for the dvs host assign wizard
 */
@Dto
@QueryBinding("VmwareDistributedVirtualSwitch")
public class DvsAddHostUplinkData {

   /**
    * uuid of the distributed virtual switch
    */
   @Property("VmwareDistributedVirtualSwitch/uuid")
   public String uuid;

   /**
    * Uplinks portgroup's for this dvs
    */
   @Relationship("VmwareDistributedVirtualSwitch/config/uplinkPortgroup")
   @NestedQueryBinding
   public DvPortgroupModel[] uplinkPortgroups;

   /**
    * Uplink names as configured in the dv switch for the overriding
    */
   @Property("VmwareDistributedVirtualSwitch/dvsUplinkPortNames")
   public String[] uplinkNames;

   /**
    * Lacp group configurations
    */
   @Property("VmwareDistributedVirtualSwitch/config/lacpGroupConfig")
   public VmwareDistributedVirtualSwitch.LacpGroupConfig[] lacpGroupConfigs;
}
