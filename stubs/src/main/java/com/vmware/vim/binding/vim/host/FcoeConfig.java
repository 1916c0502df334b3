// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.host;

import com.vmware.vim.binding.vmodl.DataObject;

public class FcoeConfig extends DataObject {
   private static final long serialVersionUID = 1L;

   public int priorityClass;
   public boolean fcoeActive;

   public static class FcoeSpecification extends DataObject {
      private static final long serialVersionUID = 1L;

      public String underlyingPnic;
      public Integer priorityClass;
      public String sourceMac;
      public FcoeConfig.VlanRange[] vlanRange;
   }

   public static class VlanRange extends DataObject {
      private static final long serialVersionUID = 1L;

      public int vlanLow;
      public int vlanHigh;
   }
}
