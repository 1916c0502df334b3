// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.host;

import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.ManagedObject;

public interface HealthStatusSystem extends ManagedObject {
   HealthStatusSystem.Runtime getRuntime();
   void refresh();
   void resetSystemHealthInfo();
   void clearSystemEventLog();
   SystemEventInfo[] FetchSystemEventLog();

   public static class Runtime extends DataObject {
      private static final long serialVersionUID = 1L;

      public HardwareStatusInfo hardwareStatusInfo;
      public BmcInfo bmcInfo;
      public SystemHealthInfo systemHealthInfo;

      public HardwareStatusInfo getHardwareStatusInfo() {
         return hardwareStatusInfo;
      }

      public BmcInfo getBmcInfo() {
         return bmcInfo;
      }
   }
}
