package com.vmware.vsphere.client.dvs.api.spec;

import com.vmware.vim.binding.vim.DistributedVirtualSwitch;
import com.vmware.vise.core.model.annotation.Dto;

/**
 * Health check configuration to be applied to the DVS.
 */
@Dto
public class DvsUpdateHealthCheckSpec {
   /**
    * C-style array declaration; the field is an array of configs.
    */
   public DistributedVirtualSwitch.HealthCheckConfig config[];
}
