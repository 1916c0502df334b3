// Stands in for the maker's library: only what this project calls.
package com.vmware.vapi.metadata;

/** A reference to a named structure or enumeration. */
public class ReferenceTypeInfo extends TypeInfo {
   private final String name;

   public ReferenceTypeInfo(String name) {
      this.name = name;
   }

   public String getName() {
      return name;
   }
}
