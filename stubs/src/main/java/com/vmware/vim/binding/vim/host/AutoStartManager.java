// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.host;

import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public interface AutoStartManager extends ManagedObject {
   void reconfigure(AutoStartManager.Config spec);

   public static class Config extends DataObject {
      private static final long serialVersionUID = 1L;

      public AutoStartManager.SystemDefaults defaults;
      public AutoStartManager.AutoPowerInfo[] powerInfo;
   }

   public static class SystemDefaults extends DataObject {
      private static final long serialVersionUID = 1L;

      public Boolean enabled;
      public Integer startDelay;
      public Integer stopDelay;
      public Boolean waitForHeartbeat;
      public String stopAction;
   }

   public static class AutoPowerInfo extends DataObject {
      private static final long serialVersionUID = 1L;

      public ManagedObjectReference key;
      public int startOrder;
      public int startDelay;
      public AutoStartManager.AutoPowerInfo.WaitHeartbeatSetting waitForHeartbeat;
      public String startAction;
      public int stopDelay;
      public String stopAction;

      public enum WaitHeartbeatSetting {
         yes, no, systemDefault;
      }
   }
}
