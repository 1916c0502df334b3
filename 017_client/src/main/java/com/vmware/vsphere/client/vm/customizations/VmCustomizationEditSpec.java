package com.vmware.vsphere.client.vm.customizations;

import com.vmware.vise.core.model.annotation.Dto;

/**
 * Inherits config, manager and password encryption fields. Adds only rename and modified state.
 */
@Dto
public class VmCustomizationEditSpec extends VmCustomizationSpec {

   /**
    * True if the specification has been modified
    */
   public boolean isSpecModified;
   
   /**
    * Old name of the customization specification
    */
   public String oldName;

   /**
    * New name of the customization specification
    */
   public String newName;
}
