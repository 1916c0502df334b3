// Stands in for the maker's library: only what this project calls.
package com.vmware.vapi.core;

public class MethodIdentifier {
   private final InterfaceIdentifier interfaceIdentifier;
   private final String name;

   public MethodIdentifier(InterfaceIdentifier interfaceIdentifier, String name) {
      this.interfaceIdentifier = interfaceIdentifier;
      this.name = name;
   }

   public InterfaceIdentifier getInterfaceIdentifier() {
      return interfaceIdentifier;
   }

   public String getName() {
      return name;
   }

   /** {@code <service id>.<operation id>} */
   public String getFullyQualifiedName() {
      return interfaceIdentifier.getName() + "." + name;
   }

   @Override
   public String toString() {
      return getFullyQualifiedName();
   }
}
