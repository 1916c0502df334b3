package com.vmware.vsphere.client.h5.network.dvs.lacp.spec;

import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch;
import com.vmware.vise.core.model.annotation.Dto;

/**
 * Holds an instance of the array with the lacp groups spec.  
 */
@Dto
public class LacpConfigSpec {
   /**
    * Each element describes one LACP group to be configured.
    */
   public VmwareDistributedVirtualSwitch.LacpGroupSpec[] groups;
}
