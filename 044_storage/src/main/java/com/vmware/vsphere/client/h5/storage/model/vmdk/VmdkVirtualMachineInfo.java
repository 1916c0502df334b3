/*
 * Holds one virtual machine name, fixed once the constructor sets it.
 */
package com.vmware.vsphere.client.h5.storage.model.vmdk;

public class VmdkVirtualMachineInfo {
   public final String name;

   public VmdkVirtualMachineInfo(String name) {
      this.name = name;
   }
}
