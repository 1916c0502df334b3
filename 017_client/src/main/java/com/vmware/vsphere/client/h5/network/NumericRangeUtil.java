/*
 * Converts between arrays of numeric ranges and their text form, such as "1-3, 5-10". fromString
 * splits the text into pieces and parses each with singleRangeFromString against inclusive bounds.
 * It then rejects the whole input if any two ranges overlap, so a null result means invalid input.
 * asString writes the reverse form and collapses single-value ranges to one number.
 */
package com.vmware.vsphere.client.h5.network;

import com.vmware.vim.binding.vim.NumericRange;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class NumericRangeUtil {
   
   private static final String RANGE_DELIMITER = ", ";
   private static final String FROM_STRING_RANGE_DELIMITER = "[,\\n\\r]+";
   private static final String RANGE_DIVIDER = "-";
   
   public static String asString(NumericRange[] ranges) {
      if (ranges == null) {
         return null;
      }
      StringBuilder result = new StringBuilder();
      for (NumericRange range : ranges) {
         if (range.start == range.end) {
            result.append(Integer.toString(range.start));
         } else {
            result.append(range.start + RANGE_DIVIDER + range.end);
         }
         result.append(RANGE_DELIMITER);
      }
      // Drops the delimiter added after the last range; an empty array leaves the builder empty
      // and yields an empty string.
      if (result.length() >= RANGE_DELIMITER.length()) {
         result.setLength(result.length() - RANGE_DELIMITER.length());
      }
      return result.toString();
   }
   
   /*
    * sample range input: 1-3, 5-10 
    */
   public static NumericRange[] fromString(String ranges, int min, int max) {
      if (ranges == null) {
         return null;
      }
      List<NumericRange> numericRanges = new ArrayList<NumericRange>();

      // Splits on any run of commas and line breaks and strips each piece, so "1-3,\n 5" gives
      // "1-3" and "5".
      String[] rangeArray =
            ranges == null ? null : StringUtils.stripAll(ranges
                  .split(FROM_STRING_RANGE_DELIMITER));
      if (rangeArray.length == 1 && rangeArray[0] == "") {
         return null;
      }
      for (String range : rangeArray) {
         NumericRange numericRange = singleRangeFromString(range, min, max);
         // One bad piece invalidates the whole input.
         if (numericRange == null) {
            return null;
         }
         numericRanges.add(numericRange);
      }
      return validateNoOverlapping(numericRanges).booleanValue() ?
            numericRanges.toArray(new NumericRange[numericRanges.size()]) : null;
   }
   
   /**
    * Uses 0 to 4094 as the inclusive bounds.
    */
   public static NumericRange[] fromString(String ranges) {
      return NumericRangeUtil.fromString(ranges, 0, 4094);
   }
   
   private static NumericRange singleRangeFromString(String range, int min, int max) {
      // Rejects empty pieces and pieces with two or more dashes, such as "1-2-3".
      if (StringUtils.isEmpty(range) || StringUtils.countMatches(range, RANGE_DIVIDER) > 1) {
         return null;
      }
      String[] boundaryArray =
            range == null ? null : StringUtils.stripAll(range.split(RANGE_DIVIDER));

      // A lone "-" splits into no elements and is rejected here.
      if (boundaryArray.length == 0 || boundaryArray.length > 2) {
         return null;
      }

      NumericRange numericRange = new NumericRange();

      // A negative number such as "-5" splits into an empty first bound, which fails parsing and
      // returns null.
      try {
         numericRange.start = Integer.parseInt(boundaryArray[0]);
      } catch (NumberFormatException ex) {
         return null;
      }
      if (numericRange.start < min || numericRange.start > max) {
         return null;
      }

      // 3 possible values now: 1, 1-2, 2-1

      if (boundaryArray.length == 2) {
         try {
            numericRange.end = Integer.parseInt(boundaryArray[1]);
         } catch (NumberFormatException ex) {
            return null;
         }

         if (numericRange.end < min || numericRange.end > max) {

            return null;
         }

         // 2-1 is wrong, 1-2 is correct
         if (numericRange.end < numericRange.start) {
            return null;
         }
      } else {
         // in case of single number for example 2 will be from 2 to 2.
         numericRange.end = numericRange.start;
      }
      return numericRange;
   }
   
   private static Boolean validateNoOverlapping(List<NumericRange> ranges) {
      if (ranges == null) {
         return false;
      }
      
      for (int i = 0; i < ranges.size() - 1; i++) {
         for (int j = i + 1; j < ranges.size(); j++) {
            // Closed intervals overlap when each starts no later than the other ends, so ranges
            // that merely touch, like 1-3 and 3-5, count as overlapping. Every pair is compared,
            // so input order does not matter.
            if (ranges.get(i).start <= ranges.get(j).end && ranges.get(j).start <= ranges.get(i).end) {
               return false;
            }
         }
      }
      return true;
   }

}
