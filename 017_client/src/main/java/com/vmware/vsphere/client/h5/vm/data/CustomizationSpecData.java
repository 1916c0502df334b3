package com.vmware.vsphere.client.h5.vm.data;

import com.vmware.vim.binding.vim.CustomizationSpecInfo;
import com.vmware.vise.core.model.annotation.Dto;

/**
 * DTO object with the customization specifications of a server and whether the customization
 * resources of the server suit a given guest OS.
 */
@Dto
public class CustomizationSpecData {

   /**
    * Whether the server has the customization resources that the guest OS needs.
    */
   public static enum CustomizationCompatibility {
      CUSTOMIZATION_RESOURCES_VALID,
      MISSING_WINDOWS_CUSTOMIZATION,
      MISSING_LINUX_CUSTOMIZATION,
      UNCUSTOMIZABLE_GUEST
   }

   public CustomizationCompatibility compatibility;

   /**
    * The customization specifications; unset when the resources check fails.
    */
   public CustomizationSpecInfo[] customizationSpecs;
}
