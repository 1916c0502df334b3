/*
 * Gathers what guest OS customization needs: two privilege flags, the guest's id, full name and
 * type, whether a customization is pending, the relevant specs, and a compatibility verdict.
 */
package com.vmware.vsphere.client.h5.vm.data;

import com.vmware.vim.binding.vim.CustomizationSpecInfo;
import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class CustomizeGosSpecData {
   public boolean vmCustomizePrivGranted;
   public boolean vcReadSpecPrivGranted;
   public String guestId;
   public String guestFullName;
   public String guestType;
   public boolean pendingCustomization;
   public CustomizationSpecInfo[] relevantSpecs;
   public Compatibility compatibility;

   @Dto
   public enum Compatibility {
      MISSING_WINDOWS_CUSTOMIZATION,
      MISSING_LINUX_CUSTOMIZATION,
      UNCUSTOMIZABLE_GUEST,
      CUSTOMIZATION_RESOURCES_VALID
   }
}
