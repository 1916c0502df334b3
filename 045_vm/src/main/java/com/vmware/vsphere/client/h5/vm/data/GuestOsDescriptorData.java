/*
 * Copies five fields of a vSphere GuestOsDescriptor into a plain object: id, family, full name,
 * support level and VBS support.
 */
package com.vmware.vsphere.client.h5.vm.data;

import com.vmware.vim.binding.vim.option.BoolOption;
import com.vmware.vim.binding.vim.vm.GuestOsDescriptor;

public class GuestOsDescriptorData {
   public String id;
   public String family;
   public String fullName;
   public String supportLevel;
   public BoolOption vbsSupported;

   /**
    * Field values are assigned directly, so a null descriptor throws NullPointerException.
    */
   public GuestOsDescriptorData(GuestOsDescriptor guestOsDescriptor) {
      this.id = guestOsDescriptor.id;
      this.family = guestOsDescriptor.family;
      this.fullName = guestOsDescriptor.fullName;
      this.supportLevel = guestOsDescriptor.supportLevel;
      this.vbsSupported = guestOsDescriptor.vbsSupported;
   }
}
