/*
 * Copies six fields of a GuestOsDescriptor into a plain data object, keeping each value or
 * reference as it is.
 */
package com.vmware.vsphere.client.h5.vm.data;

import com.vmware.vim.binding.vim.option.BoolOption;
import com.vmware.vim.binding.vim.vm.GuestOsDescriptor;
import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class GuestOsDescriptorData {
   public String id;
   public String family;
   public String fullName;
   public String supportLevel;
   public BoolOption vbsSupported;
   public Boolean recommendedTPM20;

   /**
    * Reads the descriptor directly, so a null argument throws NullPointerException; vbsSupported
    * shares the same BoolOption instance and recommendedTPM20 stays null when the source is null.
    */
   public GuestOsDescriptorData(GuestOsDescriptor guestOsDescriptor) {
      this.id = guestOsDescriptor.id;
      this.family = guestOsDescriptor.family;
      this.fullName = guestOsDescriptor.fullName;
      this.supportLevel = guestOsDescriptor.supportLevel;
      this.vbsSupported = guestOsDescriptor.vbsSupported;
      this.recommendedTPM20 = guestOsDescriptor.recommendedTPM20;
   }
}
