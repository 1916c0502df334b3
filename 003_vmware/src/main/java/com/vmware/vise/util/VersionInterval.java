/*
 * Parses an interval text into two optional bounds, each with its own inclusive flag, and tests
 * versions against both; a missing bound leaves that side open.
 */
package com.vmware.vise.util;

/**
 * A range of versions in interval notation: "[6.0,6.7)" holds 6.0 up to but not
 * 6.7, "(,6.7)" everything below 6.7, "[7.0,)" 7.0 and above.
 */
public class VersionInterval {
   private final Version _lower;
   private final boolean _lowerInclusive;
   private final Version _upper;
   private final boolean _upperInclusive;

   /**
    * @throws IllegalArgumentException when the text is not an interval
    */
   public VersionInterval(String interval) {
      String s = interval.trim();
      int comma = s.indexOf(',');
      // Text needs a comma and a bracket at each end, so "6.7" or "[6.0" throws, while "[,]"
      // passes with no bounds and holds every version.
      if (s.length() < 3 || comma < 0 || "[(".indexOf(s.charAt(0)) < 0
            || "])".indexOf(s.charAt(s.length() - 1)) < 0) {
         throw new IllegalArgumentException("Not a version interval: " + interval);
      }
      _lowerInclusive = s.charAt(0) == '[';
      _upperInclusive = s.charAt(s.length() - 1) == ']';
      String lower = s.substring(1, comma).trim();
      String upper = s.substring(comma + 1, s.length() - 1).trim();
      // An empty side means unbounded; any other text must be a valid Version or that constructor
      // throws.
      _lower = lower.isEmpty() ? null : new Version(lower);
      _upper = upper.isEmpty() ? null : new Version(upper);
   }

   public boolean contains(Version version) {
      if (_lower != null) {
         int c = version.compareTo(_lower);
         // With "[6.0,6.7)", version 6.0 compares 0 against the inclusive lower bound and passes,
         // while 6.7 compares 0 against the exclusive upper bound and fails.
         if (c < 0 || (c == 0 && !_lowerInclusive)) {
            return false;
         }
      }
      if (_upper != null) {
         int c = version.compareTo(_upper);
         if (c > 0 || (c == 0 && !_upperInclusive)) {
            return false;
         }
      }
      return true;
   }
}
