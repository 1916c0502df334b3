package com.vmware.vsphere.client.h5.network.dvs.lacp.model;

import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch;

/**
 * LACP configuration spec.
 */
public class LacpConfigSpec  {
   /**
    * List of the existing LACP groups in the DVS.
    */
   public VmwareDistributedVirtualSwitch.LacpGroupSpec groups[];
}
