package com.vmware.vsphere.client.dvs.api.spec;

import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch;
import com.vmware.vise.core.model.annotation.Dto;

/**
 * Representation of the LACP upgrade modal.
 */
@Dto
public class LacpUpgradeSpec {
   /**
    * Link aggregation group configuration for the LACP upgrade.
    */
   public VmwareDistributedVirtualSwitch.LacpGroupConfig lag;
}
