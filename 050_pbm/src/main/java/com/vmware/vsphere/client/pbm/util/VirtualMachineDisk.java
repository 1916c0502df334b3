package com.vmware.vsphere.client.pbm.util;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Class correlating VM and its disk.
 */
public class VirtualMachineDisk {
   public ManagedObjectReference virtualMachine;
   /**
    * Disk key within virtualMachine; meaningful only together with it.
    */
   public int diskKey;
}
