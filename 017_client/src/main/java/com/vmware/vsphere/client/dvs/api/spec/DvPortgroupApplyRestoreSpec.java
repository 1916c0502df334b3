package com.vmware.vsphere.client.dvs.api.spec;

import com.vmware.vim.binding.vim.dvs.DistributedVirtualPortgroup;
import com.vmware.vise.core.model.annotation.Dto;

/**
 * The spec that represents partial DVPortgroup configuration to be restored.
 * It is the spec that will be used when restore existing DVPortgroup.
 */
@Dto
public class DvPortgroupApplyRestoreSpec {

   // The ConfigSpec object that should be applied to the DVPortgroup
   public DistributedVirtualPortgroup.ConfigSpec configSpec;
}
