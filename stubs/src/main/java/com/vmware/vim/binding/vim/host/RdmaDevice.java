// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.host;

import com.vmware.vim.binding.vmodl.DataObject;

public class RdmaDevice extends DataObject {
   private static final long serialVersionUID = 1L;

   public String key;
   public String device;
   public String description;
   public String driver;
   public RdmaDevice.Capability capability;

   /**
    * Only two getters and no setters here, unlike the library class.
    */
   public String getDevice() {
      return device;
   }

   public String getDescription() {
      return description;
   }

   public static class Capability extends DataObject {
      private static final long serialVersionUID = 1L;

      public boolean roceV1Capable;
      public boolean roceV2Capable;
      public boolean iWarpCapable;
   }
}
