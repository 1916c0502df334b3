package com.vmware.vsphere.client.clusterui.util;

import com.vmware.vise.util.FormatUtil;
import com.vmware.vise.util.i18n.ResourceUtil;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class Util {

   public static final String CLUSTER_SERVICE = "clusterservice";

   /**
    * Looks the key up in the clusterservice bundle. With assertions enabled, a result equal to the
    * key counts as a missing entry and fails.
    */
   public static String getLocalizedString(String key, String... params) {
      String localizedString =
            ResourceUtil.getString(CLUSTER_SERVICE, key, params, Util.class.getClassLoader());
      assert !localizedString.equals(key) : "Localization key `"
      + key + "` could not be found in resource bundle " + CLUSTER_SERVICE;
      return localizedString;
   }

   /**
    * Calculate percentage value of value/total; returns 0 when total is 0.
    */
   public static double getPercentageValue(long value, long total) {
      double percentage = 0.0;
      if (total != 0) {
         percentage = ((double)value / total) * 100d;
      }
      return percentage;
   }

   /**
    * Format value to localized string with decimal format #.##
    */
   public static String formatPercentageValue(double valueToFormat) {
      Locale locale = ResourceUtil.getLocale();
      DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(locale);
      // At most two decimals and no trailing zeros, e.g. 12.50 gives "12.5" and 3.0 gives "3"; the
      // separator follows the current locale.
      DecimalFormat df = new DecimalFormat("#.##", symbols);
      return df.format(valueToFormat);
   }

   /**
    * Formats CPU frequency to string with Hz, KHz, MHz and GHz
    * @param  value CPU frequency to format
    * @return formatted string
    */
   public static String getCpuFrequencyFormatted(Long value) {
      if (value == null) {
         return "";
      }

      return FormatUtil.getFrequencyFormatted(value, 2, 1000000L, -1L, true);
   }

   /**
    * Takes memory in megabytes and transforms it to GB/MB/KB/B
    */
   public static String getMbMemoryFormatted(Long value) {
      if (value == null) {
         return "";
      }

      return FormatUtil.getStorageFormatted(value, 1048576L, -1L);
   }

   /**
    * Returns the largest value from list of numbers.
    */
   public static long max(long ... args) {
      // At least one argument is required; an empty call throws ArrayIndexOutOfBoundsException.
      long res = args[0];
      for (int i = 1; i < args.length; i++) {
         if (args[i] > res) {
            res = args[i];
         }
      }

      return res;
   }

   /**
    * Takes CPU frequency and returns the formatted CPU string
    */
   public static String getCpuFormatted(long value) {
      return FormatUtil.getFrequencyFormatted(value, 2, 1000000L, -1L, true);
   }

   /**
    * Takes memory in bytes and transforms it to GB/MB/KB/B
    */
   public static String getBytesMemoryFormatted(long value) {
      return FormatUtil.getStorageFormatted(value, 1L, -1L);
   }

   public static Long getLongValue(Integer value) {
      // Null stays null instead of turning into 0.
      return value == null ? null : value.longValue();
   }
}
