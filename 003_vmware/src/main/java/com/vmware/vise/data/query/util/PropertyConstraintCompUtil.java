package com.vmware.vise.data.query.util;

import com.vmware.vise.data.query.Comparator;
import com.vmware.vise.util.ObjectUtil;
import com.vmware.vise.util.Pair;

/**
 * Utility helper for providing utility for property constraints comparisons.
 */
public class PropertyConstraintCompUtil {
   /**
    * Match actual value with a set of values using the provided comparator.
    * @param actualValue The actual value
    * @param comparableValue The set of values to compare with
    * @param comparator The comparator
    * @return true if actual and comparable values match using the provided comparator
    */
   @SuppressWarnings({ "unchecked", "rawtypes" })
   public static boolean matchValues(Object actualValue, Object comparableValue, Comparator comparator) {
      // A null comparator makes the enum switch throw NullPointerException before any case is
      // tried.
      switch (comparator) {
         case EQUALS:
            return ObjectUtil.objectsEqual(actualValue, comparableValue);
         case NOT_EQUALS:
            return !ObjectUtil.objectsEqual(actualValue, comparableValue);
         case EQUALS_ANY_OF:
            return ObjectUtil.equalsAnyOf(actualValue, comparableValue);
         case GREATER:
            return greaterThan(actualValue, comparableValue);
         case SMALLER:
            return smallerThan(actualValue, comparableValue);
         case STARTS_WITH:
            return ObjectUtil.startsWith(actualValue, comparableValue);
         case ENDS_WITH:
            return ObjectUtil.endsWith(actualValue, comparableValue);
         case CONTAINS:
            return ObjectUtil.contains(actualValue, comparableValue);
         case CONTAINS_ANY_OF:
            return ObjectUtil.containsAnyOf(actualValue, comparableValue);
         case MATCHES:
         // Both comparators use the same check.
         case TEXTUALLY_MATCHES:
            return ObjectUtil.matches(actualValue, comparableValue);
         case RANGES_BETWEEN:
            return rangesBetween(actualValue, comparableValue);
         default:
            throw new UnsupportedOperationException("Unsupported comparator: " + comparator);
      }
   }
   
   /**
    * Any exception from the comparison, such as for mismatched types, gives false, so an
    * incomparable value never counts as greater. smallerThan follows the same rule.
    */
   @SuppressWarnings({ "unchecked", "rawtypes" })
   private static boolean greaterThan(Object actualValue, Object comparableValue) {
      try {
         int result = ObjectUtil.compare(actualValue, comparableValue);
         return (result > 0);
      } catch (Exception e) {
         return false;
      }
   }
   
   @SuppressWarnings({ "unchecked", "rawtypes" })   
   private static boolean smallerThan(Object actualValue, Object comparableValue) {
      try {
         int result = ObjectUtil.compare(actualValue, comparableValue);
         return (result < 0);
      } catch (Exception e) {
         return false;
      }
   }
   
   /**
    * Checks whether the actual value lies within the inclusive range given as a Pair of
    * (min, max); a null bound is treated as unbounded.
    */
   @SuppressWarnings({ "unchecked", "rawtypes" })
   private static boolean rangesBetween(Object actualValue, Object comparableValue) {
      // A null value or a null range never matches, even when both bounds would be open.
      if (actualValue == null || comparableValue == null) {
         return false;
      }
      
      if (comparableValue instanceof Pair) {
         Pair<?, ?> pair = (Pair) comparableValue;
         Object min = pair.first;
         Object max = pair.second;
         
         // Bounds are inclusive. With (5, 10), 5 and 10 match but 4 and 11 do not. With (5, null),
         // any value from 5 up matches.
         if (min != null) {
            // A value equal to min returns true at once, without testing max.
            if (actualValue.equals(min)) {
               return true;
            }
            
            // If the comparison throws, smallerThan returns false, so this bound does not exclude
            // the value. The same applies to max below.
            if (smallerThan(actualValue, min)) {
               return false;
            }
         }
         
         if (max != null) {
            if (actualValue.equals(max)) {
               return true;
            }
            
            if (greaterThan(actualValue, max)) {
               return false;
            }
         }
         
         return true;
      } else {
         throw new UnsupportedOperationException("The range operation works only if the range is specified with a "
               + Pair.class.getName());
      }
   }
}
