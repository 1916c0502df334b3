package com.vmware.vsphere.client.vm.customizations;

import com.vmware.vim.binding.vim.CustomizationSpecItem;
import com.vmware.vise.core.model.annotation.Dto;

/**
 * The flags are boxed, so null is possible besides true and false, unlike the primitive flags in
 * the duplicate result.
 */
@Dto
public class VmCustomizationImportValidationResult {
   
   /** 
    * Customization spec which was validated
    */
   public CustomizationSpecItem customizationSpecItem;
   
   /** 
    * Contains information if the spec has a valid encryption key
    */
   public Boolean keyValidationSucceeded;
   
   /** 
    * Contains information if the spec contains a valid encrypted admin password
    */
   public Boolean autoLogonValidationSucceeded;
   
}
