/*
 * Turns a policy time span into localized display text. timeSpanToString formats the number with
 * FormatterUtil, gets the unit label from timeSpanUnitToString, and fills both into the localized
 * "timeSpan.format" template. A unit it does not know is logged and shown as an empty label rather
 * than causing a failure.
 */
package com.vmware.vsphere.client.spbm.impl.formatters;

import com.vmware.vim.binding.pbm.capability.types.TimeSpan;
import com.vmware.vim.binding.pbm.capability.types.TimeUnitEnum;
import com.vmware.vsphere.client.spbm.util.PbmUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TimeSpanUtil {

   private static final Log _logger = LogFactory.getLog(TimeSpanUtil.class);

   /**
    * Compares the raw string with the text of each TimeUnitEnum constant, so the unit must match
    * exactly, case included. A null unit matches none of them and reaches the error branch.
    */
   public static String timeSpanUnitToString(String unit) {
      if (TimeUnitEnum.SECONDS.toString().equals(unit)) {
         return PbmUtil.getLocalizedString("timeSpanUnit.seconds");
      } else if (TimeUnitEnum.MINUTES.toString().equals(unit)) {
         return PbmUtil.getLocalizedString("timeSpanUnit.minutes");
      } else if (TimeUnitEnum.HOURS.toString().equals(unit)) {
         return PbmUtil.getLocalizedString("timeSpanUnit.hours");
      } else if (TimeUnitEnum.DAYS.toString().equals(unit)) {
         return PbmUtil.getLocalizedString("timeSpanUnit.days");
      } else if (TimeUnitEnum.WEEKS.toString().equals(unit)) {
         return PbmUtil.getLocalizedString("timeSpanUnit.weeks");
      } else if (TimeUnitEnum.MONTHS.toString().equals(unit)) {
         return PbmUtil.getLocalizedString("timeSpanUnit.months");
      } else if (TimeUnitEnum.YEARS.toString().equals(unit)) {
         return PbmUtil.getLocalizedString("timeSpanUnit.years");
      } else {
         _logger.error("Unsupported TimeSpanUnit: " + unit);
         return "";
      }
   }

   public static String timeSpanToString(TimeSpan timeSpan) {
      // A null span gives an empty string, so callers can pass an unset value as it is.
      if (timeSpan == null) {
         return "";
      }

      // For a span of 5 in MINUTES, the template gets the formatted "5" and the localized minutes
      // label.
      return PbmUtil.getLocalizedString("timeSpan.format",
              FormatterUtil.formatNumber(timeSpan.value),
              TimeSpanUtil.timeSpanUnitToString(timeSpan.unit));
   }
}
