// Stands in for the maker's library: only what this project calls.
package com.vmware.vapi.data;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import com.vmware.vapi.CoreException;

/** A named structure: field values by field name. */
public class StructValue implements DataValue {
   private final String name;
   private final Map<String, DataValue> fields = new LinkedHashMap<>();

   public StructValue(String name) {
      this.name = name;
   }

   public String getName() {
      return name;
   }

   public Set<String> getFieldNames() {
      return fields.keySet();
   }

   public DataValue getField(String field) {
      return fields.get(field);
   }

   public void setField(String field, DataValue value) {
      fields.put(field, value);
   }

   /** The text of a string field (also inside a set optional); {@link CoreException} otherwise. */
   public String getString(String field) {
      DataValue value = fields.get(field);
      if (value instanceof OptionalValue && ((OptionalValue) value).isSet()) {
         value = ((OptionalValue) value).getValue();
      }
      if (!(value instanceof StringValue)) {
         throw new CoreException("Field '" + field + "' of structure '" + name + "' is not a string");
      }
      return ((StringValue) value).getValue();
   }

   @Override
   public String toString() {
      return name + fields;
   }
}
