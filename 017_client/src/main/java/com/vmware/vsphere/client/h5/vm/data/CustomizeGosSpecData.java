package com.vmware.vsphere.client.h5.vm.data;

import com.vmware.vim.binding.vim.CustomizationSpecInfo;
import com.vmware.vise.core.model.annotation.Dto;

/**
 * Data object containing information used by the customize-gos-spec wizard.
 */
@Dto
public class CustomizeGosSpecData {

   /**
    * Indicates if the user has Vm.Config.CustomizeGuest privilege on the input vm.
    */
   public boolean vmCustomizePrivGranted;

   /**
    * Indicates if the user has CustomizationSpecManager.Read privilege on the root folder.
    */
   public boolean vcReadSpecPrivGranted;

   /**
    * Indicates if the user has CustomizationSpecManager.Modify privilege on the root folder.
    */
   public boolean vcModifySpecPrivGranted;

   /**
    * The id of the customization-spec guest OS. Null if uncustomizable.
    */
   public String guestId;

   /**
    * The full name of the customization-spec guest OS. Null if uncustomizable.
    */
   public String guestFullName;

   /**
    * The type of the guest OS (Windows or Linux). Null if uncustomizable.
    */
   public String guestType;

   /**
    * Indicates if the VM already has pending guest customization.
    */
   public boolean pendingCustomization;

   /**
    * The spec-infos in the VC inventory, which are potentially relevant when customizing the guest
    * OS. Null if uncustomizable.
    */
   public CustomizationSpecInfo[] relevantSpecs;

   /**
    * The guest-OS customization compatibility of the selected VM.
    */
   public Compatibility compatibility;

   /**
    * Only UNCUSTOMIZABLE_GUEST means the VM cannot be customized now. The two MISSING values mean
    * customization is possible but no suitable spec of that OS type exists.
    * CUSTOMIZATION_RESOURCES_VALID means both hold. The guest fields and relevantSpecs documented
    * as null when uncustomizable go with UNCUSTOMIZABLE_GUEST.
    */
   @Dto
   public enum Compatibility {
      /**
       * VM supports customization but no suitable Windows customization-spec exists.
       */
      MISSING_WINDOWS_CUSTOMIZATION,

      /**
       * VM supports customization but no suitable Linux customization-spec exists.
       */
      MISSING_LINUX_CUSTOMIZATION,

      /**
       * VM does not support guest-OS customization at the moment.
       */
      UNCUSTOMIZABLE_GUEST,

      /**
       * VM supports customization and a suitable Windows/Linux customization-spec exists.
       */
      CUSTOMIZATION_RESOURCES_VALID
   }
}
