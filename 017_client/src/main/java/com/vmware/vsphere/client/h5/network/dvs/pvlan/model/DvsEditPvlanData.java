/*
 * Data model bound to a VmwareDistributedVirtualSwitch query, carrying the switch's private VLAN
 * map entries, name and config version for the edit dialog.
 */
package com.vmware.vsphere.client.h5.network.dvs.pvlan.model;

import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch;
import com.vmware.vise.core.model.annotation.Dto;

/**
 * Model for dvs pvlans list dialog.
 */
@Dto
@QueryBinding(value = "VmwareDistributedVirtualSwitch")
public class DvsEditPvlanData {

   @Property(value = "VmwareDistributedVirtualSwitch/config/pvlanConfig")
   public VmwareDistributedVirtualSwitch.PvlanMapEntry[] pvlans;

   @Property(value = "VmwareDistributedVirtualSwitch/config/name")
   public String name;

   /**
    * Read from the same switch config as the PVLAN entries.
    */
   @Property(value = "VmwareDistributedVirtualSwitch/config/configVersion")
   public String configVersion;
}
