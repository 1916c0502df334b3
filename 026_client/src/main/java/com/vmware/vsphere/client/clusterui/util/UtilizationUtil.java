/*
 * Builds a localized text from a SharesInfo, picking the share count from its level. Normal uses
 * the base, which is 1000 per multiplier for CPU or 10 per multiplier for memory. Low halves the
 * base, high doubles it, and custom uses the stored value. A null SharesInfo yields an empty
 * string.
 */
package com.vmware.vsphere.client.clusterui.util;

import com.vmware.vim.binding.vim.SharesInfo;

public class UtilizationUtil {

   private static final long MAX_SHARES = 1000000l;

   private UtilizationUtil() {
   }

   public static String getCpuShares(SharesInfo sharesInfo, int multiplier) {
      long share = 1000l * multiplier;
      return getSharesInfo(sharesInfo, share);
   }

   public static String getMemoryShares(SharesInfo sharesInfo, int multiplier) {
      long share = 10l * multiplier;
      return getSharesInfo(sharesInfo, share);
   }

   private static String getSharesInfo(SharesInfo sharesInfo, long shares) {

      if (sharesInfo == null) {
         return "";
      }

      long sharesValue = shares;
      String l10nKey = "";
      // Example: a CPU multiplier of 4 at high gives 4000 * 2 = 8000, and a memory multiplier of
      // 1024 at low gives 10240 / 2 = 5120.
      switch (sharesInfo.level) {
         case normal:
            l10nKey = "share.utilization.normal";
            break;
         case low:
            l10nKey = "share.utilization.low";
            sharesValue = sharesValue / 2l;
            break;
         case high:
            l10nKey = "share.utilization.high";
            sharesValue = sharesValue * 2l;
            break;
         case custom:
            l10nKey = "share.utilization.custom";
            sharesValue = sharesInfo.shares;
            break;
      }

      return Util.getLocalizedString(l10nKey, Long.toString(sharesValue));
   }
}
