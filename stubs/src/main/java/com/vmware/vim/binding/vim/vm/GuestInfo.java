// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.vm;

import com.vmware.vim.binding.vmodl.DynamicData;

public class GuestInfo extends DynamicData {
   public String toolsVersionStatus2;
   public String toolsVersion;
   public String getToolsVersionStatus2() {
      return toolsVersionStatus2;
   }
   public String getToolsVersion() {
      return toolsVersion;
   }
   public static class NicInfo extends DynamicData {
   }
   public enum ToolsRunningStatus {
      guestToolsNotRunning, guestToolsRunning;
   }
   public enum ToolsVersionStatus {
      guestToolsBlacklisted, guestToolsCurrent, guestToolsNeedUpgrade, guestToolsNotInstalled, guestToolsSupportedNew, guestToolsSupportedOld, guestToolsTooOld, guestToolsUnmanaged;
   }
}
