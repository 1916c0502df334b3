// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.host;

import com.vmware.vim.binding.vmodl.DataObject;

public class OpaqueSwitch extends DataObject {
   private static final long serialVersionUID = 1L;

   public String key;
   public String name;
   public String[] pnic;
   public OpaqueSwitch.PhysicalNicZone[] pnicZone;

   public static class PhysicalNicZone extends DataObject {
      private static final long serialVersionUID = 1L;

      public String key;
      public String[] pnicDevice;
   }
}
