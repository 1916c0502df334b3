// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.host;

import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public interface AutoStartManager extends ManagedObject {
   void reconfigure(AutoStartManager.Config spec);

   public static class Config extends DataObject {
      private static final long serialVersionUID = 1L;

      public AutoStartManager.AutoPowerInfo[] powerInfo;
   }

   public static class AutoPowerInfo extends DataObject {
      private static final long serialVersionUID = 1L;

      public ManagedObjectReference key;
      public int startOrder;
   }
}
