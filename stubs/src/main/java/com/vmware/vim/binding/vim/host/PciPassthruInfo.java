// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.host;

import com.vmware.vim.binding.vmodl.DataObject;

public class PciPassthruInfo extends DataObject {
   private static final long serialVersionUID = 1L;

   public String id;
   public String dependentDevice;
   public boolean passthruEnabled;
   public boolean passthruCapable;
   public boolean passthruActive;
   public String hardwareLabel;

   /**
    * No getters for two fields and no setters here, unlike the library class.
    */
   public String getId() {
      return id;
   }

   public boolean isPassthruEnabled() {
      return passthruEnabled;
   }

   public boolean isPassthruCapable() {
      return passthruCapable;
   }

   public boolean isPassthruActive() {
      return passthruActive;
   }
}
