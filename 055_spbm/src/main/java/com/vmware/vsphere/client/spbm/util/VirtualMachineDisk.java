/*
 * Identifies one disk of a virtual machine by VM moref plus disk key, with value equality so it
 * can key hash collections. virtualMachine must be non-null before equals or hashCode.
 */
package com.vmware.vsphere.client.spbm.util;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class VirtualMachineDisk {
   public ManagedObjectReference virtualMachine;
   public int diskKey;

   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      }

      if (!(obj instanceof VirtualMachineDisk)) {
         return false;
      }

      VirtualMachineDisk other = (VirtualMachineDisk) obj;
      return virtualMachine.equals(other.virtualMachine) && diskKey == other.diskKey;
   }

   @Override
   public int hashCode() {
      int vmHash = virtualMachine.hashCode();
      int prime = 7;
      // For example, vmHash 100 and diskKey 2000 give 100 + 14000 = 14100.
      int result = vmHash + diskKey * prime;
      return result;

   }
}
