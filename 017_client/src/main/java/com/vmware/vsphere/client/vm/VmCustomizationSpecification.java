package com.vmware.vsphere.client.vm;

import com.vmware.vim.binding.vim.CustomizationSpecInfo;
import com.vmware.vim.binding.vim.vm.customization.Specification;
import com.vmware.vise.core.model.annotation.Dto;
import com.vmware.vise.core.model.annotation.optional;
import com.vmware.vsphere.client.vm.customizations.VmCustomizationPasswordEncryptionSpec;

/**
 * Holds additional settings that describe how the conventional guest operating system customization spec should be
 * applied during VM customization process.
 *
 *         Property "spec" is mandatory to be provided.
 *
 *         passwordEncryption - contains an "id" to identify the data we need to decrypt on the backend,
 *            and an "encryptedData" field which holds the data we want to decrypt.
 */

@Dto
public class VmCustomizationSpecification {

   /**
    * The class doc calls spec mandatory, but nothing here enforces it; info is also unmarked.
    */
   public Specification spec;
   public CustomizationSpecInfo info;
   /**
    * May be null; when present, its id and encryptedData are meant to be used together.
    */
   public @optional VmCustomizationPasswordEncryptionSpec passwordEncryption;

}
