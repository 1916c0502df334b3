package com.vmware.vsphere.client.vm.customizations;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.annotation.Dto;

/**
 * Describes the spec for importing a customization spec
 */
@Dto
public class VmCustomizationImportValidationSpec {   
   /** 
    * Text representation of a Customization Spec Item
    */
   public String customizationSpecText;
   
   /** 
    * Reference to a Customization Spec Manager
    */
   public ManagedObjectReference customizationSpecManager;
}
