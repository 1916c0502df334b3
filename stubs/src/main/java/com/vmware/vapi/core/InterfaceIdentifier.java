// Stands in for the maker's library: only what this project calls.
package com.vmware.vapi.core;

public class InterfaceIdentifier {
   private final String name;

   public InterfaceIdentifier(String name) {
      this.name = name;
   }

   public String getName() {
      return name;
   }

   @Override
   public String toString() {
      return name;
   }
}
