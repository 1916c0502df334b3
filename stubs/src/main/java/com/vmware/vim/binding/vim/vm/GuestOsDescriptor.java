// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.vm;

import com.vmware.vim.binding.vim.option.BoolOption;
import com.vmware.vim.binding.vmodl.DynamicData;

public class GuestOsDescriptor extends DynamicData {
   public String id;
   public String family;
   public String fullName;
   public String supportLevel;
   public BoolOption vbsSupported;
   public Boolean recommendedTPM20;
   public boolean supportedForCreate;

   public void setId(String id) {
      this.id = id;
   }

   public boolean getSupportedForCreate() {
      return supportedForCreate;
   }

   /**
    * Holds only otherGuest, unlike the library's many guest identifiers.
    */
   public enum GuestOsIdentifier {
      otherGuest;
   }
}
