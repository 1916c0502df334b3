// Stands in for the maker's library: only what this project calls.
package com.vmware.vapi.data;

public class IntegerValue implements DataValue {
   private final long value;

   public IntegerValue(long value) {
      this.value = value;
   }

   public long getValue() {
      return value;
   }

   @Override
   public boolean equals(Object o) {
      return o instanceof IntegerValue && value == ((IntegerValue) o).value;
   }

   @Override
   public int hashCode() {
      return Long.hashCode(value);
   }

   @Override
   public String toString() {
      return String.valueOf(value);
   }
}
