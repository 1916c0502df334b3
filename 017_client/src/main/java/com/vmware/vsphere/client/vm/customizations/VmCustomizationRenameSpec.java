package com.vmware.vsphere.client.vm.customizations;

public class VmCustomizationRenameSpec {
   public String oldName;
   public String newName;
   
   /**
    * newName set in validation phase.
    * A failed validation sets it to null.
    */
   public String validatedName;
}
