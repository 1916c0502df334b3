/*
 * Carries the options chosen in the distributed switch upgrade wizard: the target product spec,
 * which NIOC and LACP upgrades are implicit or explicit, share migration, the LAG and multi-LAG
 * support.
 */
package com.vmware.vsphere.client.h5.network.dvs.upgrade.model;

import com.vmware.vim.binding.vim.dvs.ProductSpec;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch;
import com.vmware.vise.core.model.annotation.Dto;

/**
 * Data Transfer Object containing DvsUpgradeWizardSpec
 */
@Dto
public class DvsUpgradeWizardSpec {
   public ProductSpec productSpec;
   public boolean implicitNiocUpgrade;
   public boolean implicitLacpUpgrade;
   public boolean explicitNiocUpgrade;
   public boolean explicitLacpUpgrade;
   public boolean migrateShares;   
   public VmwareDistributedVirtualSwitch.LacpGroupConfig lag;
   public boolean isMultiLagLacpSupported;
}
