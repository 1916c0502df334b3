// Stands in for the maker's library: only what this project calls.
package com.vmware.vapi.metadata;

public class PrimitiveTypeInfo extends TypeInfo {
   private final PrimitiveType type;

   public PrimitiveTypeInfo(PrimitiveType type) {
      this.type = type;
   }

   public PrimitiveType getType() {
      return type;
   }
}
