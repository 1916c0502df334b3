/*
 * Binds a virtual machine's name and virtual disks, and turns them into fault tolerance storage
 * file items on request.
 */
package com.vmware.vsphere.client.vm.model;

import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vim.vm.device.VirtualDisk;
import com.vmware.vsphere.client.vm.util.Util;

@QueryBinding("VirtualMachine")
public class VmFtAdvancedStorageData {
   @Property("VirtualMachine/name")
   private String vmName;

   @Property("VirtualMachine/virtualDisks")
   private VirtualDisk[] virtualDisks;

   /**
    * Passes the bound disks and VM name to Util.getFtVmDisks on each call, so nothing is cached.
    */
   public FtStorageFileItem[] getVmDisks() {
      return Util.getFtVmDisks(virtualDisks, vmName);
   }
}
