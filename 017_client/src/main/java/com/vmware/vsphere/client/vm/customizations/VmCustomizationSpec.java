package com.vmware.vsphere.client.vm.customizations;

import com.vmware.vim.binding.vim.CustomizationSpecItem;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.annotation.Dto;

/**
 * This base class is used to define a context used by different customization spec wizard steps
 *
 */
@Dto
public class VmCustomizationSpec {

   /**
    * The Customization spec used by the guest OS
    */
   public CustomizationSpecItem config;

   /**
    * The customization spec manager used to get encryption keys on the client side.
    */
   public ManagedObjectReference customizationSpecManager;

   /**
    * The flag used to indicate whether to encrypt admin and domain passwords within spec
    */
   public VmCustomizationPasswordEncryptionSpec passwordEncryption;
}
