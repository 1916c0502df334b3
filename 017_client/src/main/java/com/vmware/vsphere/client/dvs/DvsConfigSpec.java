/*
 * Pairs a distributed switch configuration spec with an optional resource management flag.
 */
package com.vmware.vsphere.client.dvs;

import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch;
import com.vmware.vise.core.model.annotation.Dto;
import com.vmware.vise.core.model.annotation.optional;

/**
 * Spec class for a Distributed Virtual Switch.
 */
@Dto
public class DvsConfigSpec {
   public VmwareDistributedVirtualSwitch.ConfigSpec configSpec;

   /**
    * Boxed Boolean, so it can be left null when not supplied.
    */
   @optional
   public Boolean enableResourceManagement;
}
