// Stands in for the maker's library: only what this project calls.
package com.vmware.vapi.data;

/**
 * Wraps a string, possibly null; equality and hash follow the text.
 */
public class StringValue implements DataValue {
   private final String value;

   public StringValue(String value) {
      this.value = value;
   }

   public String getValue() {
      return value;
   }

   @Override
   public boolean equals(Object o) {
      return o instanceof StringValue && java.util.Objects.equals(value, ((StringValue) o).value);
   }

   @Override
   public int hashCode() {
      return java.util.Objects.hashCode(value);
   }

   @Override
   public String toString() {
      return value;
   }
}
