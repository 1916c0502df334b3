// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.host;

import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.ManagedObject;

public interface CpuSchedulerSystem extends ManagedObject {
   void enableHyperThreading();
   void disableHyperThreading();
   CpuSchedulerSystem.HyperThreadScheduleInfo getHyperthreadInfo();

   public static class HyperThreadScheduleInfo extends DataObject {
      private static final long serialVersionUID = 1L;

      public boolean available;
      public boolean active;
      public boolean config;
   }
}
