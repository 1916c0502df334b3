// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.vm;

import com.vmware.vim.binding.vim.net.IpConfigInfo;
import com.vmware.vim.binding.vmodl.DynamicData;

public class GuestInfo extends DynamicData {
   public String toolsVersionStatus2;
   public String toolsVersion;
   public String toolsInstallType;
   public String guestFamily;
   public String guestFullName;
   public String hostName;
   public String ipAddress;
   public NicInfo[] net;
   public String toolsVersionStatus;
   public String toolsRunningStatus;

   public String getToolsVersionStatus2() {
      return toolsVersionStatus2;
   }

   public String getToolsVersion() {
      return toolsVersion;
   }

   public static class NicInfo extends DynamicData {
      public boolean connected;
      public IpConfigInfo ipConfig;
   }

   /**
    * Lacks the library's guestToolsExecutingScripts constant, which this stub does not define.
    */
   public enum ToolsRunningStatus {
      guestToolsNotRunning, guestToolsRunning;
   }

   /**
    * Lacks the library's guestToolsTooNew constant, so valueOf on that name throws here.
    */
   public enum ToolsVersionStatus {
      guestToolsBlacklisted, guestToolsCurrent, guestToolsNeedUpgrade, guestToolsNotInstalled, guestToolsSupportedNew, guestToolsSupportedOld, guestToolsTooOld, guestToolsUnmanaged;
   }
}
