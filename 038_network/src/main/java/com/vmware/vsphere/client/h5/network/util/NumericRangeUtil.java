package com.vmware.vsphere.client.h5.network.util;

import com.vmware.vim.binding.vim.NumericRange;
import com.vmware.vise.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Utility for conversions to/from String to "NumericRange"
 */
public class NumericRangeUtil {

   private static final String RANGE_DELIMITER = ", ";
   /**
    * Splits on commas and line breaks, and a run of them counts as one. For example, "1-5,\n10"
    * gives "1-5" and "10".
    */
   private static final String FROM_STRING_RANGE_DELIMITER = "[,\\n\\r]+";
   private static final String RANGE_DIVIDER = "-";

   /**
    * Convert an array of NumericRange into string.
    *
    * @param ranges
    * @return string converted from ranges.
    */
   public static String asString(NumericRange[] ranges) {
      // A null input gives null, while an empty array gives "".
      if (ranges == null) {
         return null;
      }

      StringBuilder result = new StringBuilder();
      for (NumericRange range : ranges) {
         // A range with start equal to end prints as one number, which fromString reads back as
         // that same range.
         if (range.start == range.end) {
            result.append(Integer.toString(range.start));
         } else {
            result.append(range.start + RANGE_DIVIDER + range.end);
         }
         result.append(RANGE_DELIMITER);
      }
      // remove the last delimiter
      if (result.length() >= RANGE_DELIMITER.length()) {
         result.setLength(result.length() - RANGE_DELIMITER.length());
      }

      return result.toString();
   }

   /**
    * Convert string into an array of NumericRange. null will be return in case of any error occurs.
    * Default min value is 0; default max value is 4094.
    *
    * @param ranges
    * @return array of NumericRange converted from ranges, or null if any error occurs.
    */
   public static NumericRange[] fromString(String ranges) {
      // The default bounds [0, 4094] are inclusive.
      return fromString(ranges, 0, 4094);
   }

   /**
    * Convert string into an array of NumericRange. null will be return in case of any error occurs.
    *
    * @param ranges
    * @param min
    * @param max
    * @return array of NumericRange converted from ranges, or null if any error occurs.
    */
   public static NumericRange[] fromString(String ranges, int min, int max) {
      if (ranges == null) {
         return null;
      }

      List<NumericRange> numericRanges = new ArrayList<>();
      String[] rangeArray = StringUtil.splitAndTrim(ranges, FROM_STRING_RANGE_DELIMITER);

      if (rangeArray.length == 1 && rangeArray[0] == "") {
         return null;
      }

      for (String range : rangeArray) {
         // One bad entry rejects the whole string, not just that entry.
         NumericRange numericRange = singleRangeFromString(range, min, max);
         if (numericRange == null) {
            return null;
         }
         numericRanges.add(numericRange);
      }
      // Every entry is parsed before the overlap check runs. Input order does not matter.
      return validateNoOverlapping(numericRanges) ? numericRanges
               .toArray(new NumericRange[numericRanges.size()]) : null;
   }

   /**
    * Convert string to NumericRange. null will be return in case of any error occurs. The range
    * string has to be a single number or two numbers joined by "-", each within [min, max].
    *
    * @param range
    * @param min
    * @param max
    * @return NumericRange converted from range, or null if any error occurs.
    */
   private static NumericRange singleRangeFromString(String range, int min, int max) {
      // More than one "-" is rejected before splitting, so "1-2-3" never parses.
      if (StringUtil.isNullOrEmpty(range) || StringUtils.countMatches(range, RANGE_DIVIDER) > 1) {
         return null;
      }

      String[] boundaryArray = StringUtil.splitAndTrim(range, RANGE_DIVIDER);

      if (boundaryArray.length == 0 || boundaryArray.length > 2) {
         return null;
      }

      NumericRange numericRange = new NumericRange();
      try {
         // Non-numeric text makes parseInt throw; this becomes a null result instead of an
         // exception.
         numericRange.start = Integer.parseInt(boundaryArray[0]);
      } catch (NumberFormatException e) {
         return null;
      }
      // The start is checked against [min, max] before the end is parsed.
      if (numericRange.start < min || numericRange.start > max) {
         return null;
      }

      if (boundaryArray.length == 2) {
         try {
            numericRange.end = Integer.parseInt(boundaryArray[1]);
         } catch (NumberFormatException e) {
            return null;
         }
         // A reversed range such as "10-5" is rejected, not swapped.
         if (numericRange.end < min || numericRange.end > max || numericRange.end < numericRange.start) {
            return null;
         }
      }
      else {
         // A single number becomes a one-value range, so "7" means 7-7.
         numericRange.end = numericRange.start;
      }
      return numericRange;
   }

   /**
    * To check if the ranges overlap.
    *
    * @param ranges
    * @return true if no overlapping, false in any other cases.
    */
   private static Boolean validateNoOverlapping(List<NumericRange> ranges) {
      if (ranges == null) {
         return false;
      }

      for (int i = 0; i < ranges.size() - 1; i++) {
         for (int j = i + 1; j < ranges.size(); j++) {
            // Bounds are inclusive, so ranges that touch count as overlapping. "1-5, 5-8" is
            // rejected while "1-5, 6-8" passes. Every pair is compared, so the cost grows with the
            // square of the count.
            if (ranges.get(i).start <= ranges.get(j).end && ranges.get(j).start <= ranges.get(i).end) {
               return false;
            }
         }
      }
      return true;
   }
}
