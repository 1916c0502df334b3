// Stands in for the maker's library: only what this project calls.
package com.vmware.vapi.data;

/**
 * Wraps a double; equality uses Double.compare, so NaN equals NaN.
 */
public class DoubleValue implements DataValue {
   private final double value;

   public DoubleValue(double value) {
      this.value = value;
   }

   public double getValue() {
      return value;
   }

   @Override
   public boolean equals(Object o) {
      return o instanceof DoubleValue && Double.compare(value, ((DoubleValue) o).value) == 0;
   }

   @Override
   public int hashCode() {
      return Double.hashCode(value);
   }

   @Override
   public String toString() {
      return String.valueOf(value);
   }
}
