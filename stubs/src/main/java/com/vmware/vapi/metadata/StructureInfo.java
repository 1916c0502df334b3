// Stands in for the maker's library: only what this project calls.
package com.vmware.vapi.metadata;

import java.util.List;

public class StructureInfo {
   private final String identifier;
   private final List<FieldInfo> fieldMetadata;

   public StructureInfo(String identifier, List<FieldInfo> fieldMetadata) {
      this.identifier = identifier;
      this.fieldMetadata = fieldMetadata;
   }

   public String getIdentifier() {
      return identifier;
   }

   public List<FieldInfo> getFieldMetadata() {
      return fieldMetadata;
   }
}
