// Stands in for the maker's library: only what this project calls.
package com.vmware.vapi.data;

/** A value that may be unset. */
public class OptionalValue implements DataValue {
   private final DataValue value;

   public OptionalValue() {
      this(null);
   }

   public OptionalValue(DataValue value) {
      this.value = value;
   }

   public boolean isSet() {
      return value != null;
   }

   public DataValue getValue() {
      return value;
   }

   @Override
   public String toString() {
      return isSet() ? value.toString() : "<unset>";
   }
}
