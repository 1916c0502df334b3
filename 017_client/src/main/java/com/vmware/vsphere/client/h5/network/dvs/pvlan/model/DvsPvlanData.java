/*
 * Query-bound model holding only the switch's private VLAN map entries for the list view, without
 * the name or config version that the edit dialog model also reads.
 */
package com.vmware.vsphere.client.h5.network.dvs.pvlan.model;

import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch;
import com.vmware.vise.core.model.annotation.Dto;

/**
 * Model for dvs pvlans list view.
 */
@Dto
@QueryBinding(value = "VmwareDistributedVirtualSwitch")
public class DvsPvlanData {
   @Property(value = "VmwareDistributedVirtualSwitch/config/pvlanConfig")
   public VmwareDistributedVirtualSwitch.PvlanMapEntry[] pvlans;
}
