// Stands in for the maker's library: only what this project calls.
package com.vmware.vapi.metadata;

/** A list, optional or map of an element type (for maps: of a value type). */
public class GenericTypeInfo extends TypeInfo {
   private final boolean optional;
   private final boolean map;
   private final TypeInfo elementType;
   private final TypeInfo mapValueType;

   public GenericTypeInfo(boolean optional, boolean map, TypeInfo elementType, TypeInfo mapValueType) {
      this.optional = optional;
      this.map = map;
      this.elementType = elementType;
      this.mapValueType = mapValueType;
   }

   public boolean isOptional() {
      return optional;
   }

   public boolean isMap() {
      return map;
   }

   public TypeInfo getElementType() {
      return elementType;
   }

   public TypeInfo getMapValueType() {
      return mapValueType;
   }
}
