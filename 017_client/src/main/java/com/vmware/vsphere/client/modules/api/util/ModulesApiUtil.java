package com.vmware.vsphere.client.modules.api.util;

import com.vmware.vise.util.i18n.ResourceUtil;

public class ModulesApiUtil {
   public static String RESURCE_BUNDLE = "modulesapi";

   public static String getString(String key) {
      return ResourceUtil.getString(RESURCE_BUNDLE,
                                    key,
                                    ModulesApiUtil.class.getClassLoader());
   }

   public static String getString(String key, String... parameters) {
      return ResourceUtil.getString(RESURCE_BUNDLE,
                                    key,
            parameters,
                                    ModulesApiUtil.class.getClassLoader());
   }

   /**
    * Calculates the percentage usage of the given total, based on the given usage.
    * This method can return values that are above 100%.
    * Returns at least 1, in case the percentage is more than 0 but less than 1
    *
    * @param usage
    * @param total
    * @return percentage usage
    */
   public static int getPercentageUsage(long usage, long total) {
      // Dividing by a zero total would give infinity or NaN, so 0 is reported instead.
      if (total == 0) {
         return 0;
      }
      // For usage 3 of total 1000 the ratio is 0.3, which truncation would make 0, so 1 is
      // returned instead. Usage 1500 of 1000 gives 150.
      double preciseRatioValue =  1 * (1.0 * usage / total)  * 100;
      return (preciseRatioValue > 0 && (int)preciseRatioValue == 0) ? 1 : (int)preciseRatioValue;
   }
}
