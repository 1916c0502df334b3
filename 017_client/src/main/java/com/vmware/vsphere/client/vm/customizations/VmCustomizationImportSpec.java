package com.vmware.vsphere.client.vm.customizations;

import com.vmware.vim.binding.vim.CustomizationSpecItem;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.annotation.Dto;

/**
 * Holds a built spec item and the manager to add it to. Either may be null.
 */
@Dto
public class VmCustomizationImportSpec {
   /** 
    * CustomizationSpecItem instance which will be added
    */
   public CustomizationSpecItem customizationSpecItem;
   /** 
    * Customization Spec manager to which the validated spec will be added
    */
   public ManagedObjectReference customizationSpecManager;
}
