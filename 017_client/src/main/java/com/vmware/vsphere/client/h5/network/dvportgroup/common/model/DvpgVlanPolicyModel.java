/*
 * VLAN settings for a port group, with trunk ranges kept both as a string and as NumericRange
 * entries.
 */
package com.vmware.vsphere.client.h5.network.dvportgroup.common.model;

import com.vmware.vim.binding.vim.NumericRange;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch;
import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class DvpgVlanPolicyModel {
   /**
    * Boxed like pvlanId, so it can hold null rather than defaulting to zero.
    */
   public Integer vlanId;
   public String vlanTrunkRanges;
   public NumericRange[] vlanTrunkNumericRanges;
   public VmwareDistributedVirtualSwitch.PvlanMapEntry[] pvlanConfig;
   public Integer pvlanId;
   public String vlanType;
}
