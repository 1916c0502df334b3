// Stands in for the maker's library: only what this project calls.
package com.vmware.vapi.data;

public final class BooleanValue implements DataValue {
   private static final BooleanValue TRUE = new BooleanValue(true);
   private static final BooleanValue FALSE = new BooleanValue(false);

   private final boolean value;

   private BooleanValue(boolean value) {
      this.value = value;
   }

   public static BooleanValue getInstance(boolean value) {
      return value ? TRUE : FALSE;
   }

   public boolean getValue() {
      return value;
   }

   @Override
   public String toString() {
      return String.valueOf(value);
   }
}
