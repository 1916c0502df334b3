// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.vm;

public class GuestInfo {
   public static class NicInfo {
   }
   public enum ToolsRunningStatus {
      guestToolsNotRunning, guestToolsRunning;
   }
   public enum ToolsVersionStatus {
      guestToolsBlacklisted, guestToolsCurrent, guestToolsNeedUpgrade, guestToolsNotInstalled, guestToolsSupportedNew, guestToolsSupportedOld, guestToolsTooOld, guestToolsUnmanaged;
   }
}
