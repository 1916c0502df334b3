package com.vmware.vise.util;

import com.vmware.vise.util.i18n.ResourceUtil;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Formats dates, time spans and quantities (data sizes, frequencies, rates) for
 * display, in the current user's locale.
 * <p>
 * A quantity is given with the size of its unit in the base unit (bytes, Hz,
 * bits or bytes per second) and is shown in the given display unit, or, for a
 * display unit of 0 or less, in the largest unit that keeps it at 1 or more.
 */
public final class FormatUtil {
   /** Bit rate units, in bits per second. */
   public static final long BPS = 1L;
   public static final long KBPS = 1000L;

   /** Frequency units, in Hz. */
   public static final long MHz = 1000L * 1000L;

   /** Time span units, in milliseconds. */
   public static final long MILLISECOND = 1L;

   private static final long[] DATA_SIZE_UNITS = { 1L, 1L << 10, 1L << 20, 1L << 30, 1L << 40, 1L << 50 };
   private static final String[] DATA_SIZE_LABELS = { "B", "KB", "MB", "GB", "TB", "PB" };
   private static final long[] DECIMAL_UNITS = { 1L, 1000L, 1000000L, 1000000000L, 1000000000000L };
   private static final String[] FREQUENCY_LABELS = { "Hz", "KHz", "MHz", "GHz", "THz" };
   private static final String[] BIT_RATE_LABELS = { "bps", "Kbps", "Mbps", "Gbps", "Tbps" };
   private static final String[] BYTE_RATE_LABELS = { "B/s", "KB/s", "MB/s", "GB/s", "TB/s" };
   private static final long[] TIME_UNITS = { 1L, 1000L, 60000L, 3600000L, 86400000L };
   private static final String[] TIME_LABELS = { "ms", "s", "min", "h", "d" };

   private FormatUtil() {
   }

   public static String getDateFormatted(Object value) {
      return formatDate(value, DateFormat.getDateInstance(DateFormat.MEDIUM, locale()));
   }

   public static String getTimeFormatted(Object value) {
      return formatDate(value, DateFormat.getTimeInstance(DateFormat.MEDIUM, locale()));
   }

   public static String getDateTimeFormatted(Object value) {
      return formatDate(value, DateFormat.getDateTimeInstance(DateFormat.MEDIUM,
            DateFormat.MEDIUM, locale()));
   }

   /**
    * @return the time span as days, hours, minutes, seconds and milliseconds,
    *       leaving out the zero parts, e.g. "1 h 5 min"
    */
   public static String getTimeSpanFormatted(long value, long unitMillis) {
      long millis = value * unitMillis;
      if (millis == 0) {
         return "0 " + TIME_LABELS[0];
      }
      StringBuilder sb = new StringBuilder();
      long rest = Math.abs(millis);
      for (int i = TIME_UNITS.length - 1; i >= 0; i--) {
         long count = rest / TIME_UNITS[i];
         rest %= TIME_UNITS[i];
         if (count > 0) {
            sb.append(sb.length() > 0 ? " " : (millis < 0 ? "-" : "")).append(count).append(' ')
                  .append(TIME_LABELS[i]);
         }
      }
      return sb.toString();
   }

   /**
    * @return the time span in its largest whole unit, e.g. "3 h"
    */
   public static String getTimeSpanFormattedToClosestUnit(Number value, long unitMillis) {
      return format(value, 0, unitMillis, -1L, true, TIME_UNITS, TIME_LABELS);
   }

   public static String getDataSizeFormatted(Number value, int precision, long valueUnit,
         long displayUnit, boolean withUnit) {
      return format(value, precision, valueUnit, displayUnit, withUnit, DATA_SIZE_UNITS,
            DATA_SIZE_LABELS);
   }

   /**
    * A data size with two decimals and its unit.
    */
   public static String getStorageFormatted(Number value, long valueUnit, long displayUnit) {
      return getDataSizeFormatted(value, 2, valueUnit, displayUnit, true);
   }

   public static String getFrequencyFormatted(Number value, int precision, long valueUnit,
         long displayUnit, boolean withUnit) {
      return format(value, precision, valueUnit, displayUnit, withUnit, DECIMAL_UNITS,
            FREQUENCY_LABELS);
   }

   public static String getBitRateFormatted(Number value, int precision, long valueUnit,
         long displayUnit, boolean withUnit) {
      return format(value, precision, valueUnit, displayUnit, withUnit, DECIMAL_UNITS,
            BIT_RATE_LABELS);
   }

   public static String getByteRateFormatted(Number value, int precision, long valueUnit,
         long displayUnit, boolean withUnit) {
      return format(value, precision, valueUnit, displayUnit, withUnit, DECIMAL_UNITS,
            BYTE_RATE_LABELS);
   }

   private static String format(Number value, int precision, long valueUnit, long displayUnit,
         boolean withUnit, long[] units, String[] labels) {
      if (value == null) {
         return null;
      }
      double base = value.doubleValue() * (valueUnit > 0 ? valueUnit : 1L);
      int unit = 0;
      if (displayUnit > 0) {
         while (unit + 1 < units.length && units[unit + 1] <= displayUnit) {
            unit++;
         }
      } else {
         while (unit + 1 < units.length && Math.abs(base) >= units[unit + 1]) {
            unit++;
         }
      }
      double shown = base / (displayUnit > 0 ? displayUnit : units[unit]);
      NumberFormat number = NumberFormat.getNumberInstance(locale());
      number.setMinimumFractionDigits(0);
      number.setMaximumFractionDigits(Math.max(0, precision));
      String text = number.format(shown);
      return withUnit ? text + " " + labels[unit] : text;
   }

   private static String formatDate(Object value, DateFormat format) {
      if (value == null) {
         return null;
      }
      if (value instanceof Calendar) {
         value = ((Calendar) value).getTime();
      } else if (value instanceof Number) {
         value = new Date(((Number) value).longValue());
      }
      return value instanceof Date ? format.format((Date) value) : value.toString();
   }

   private static Locale locale() {
      return ResourceUtil.getLocale();
   }
}
