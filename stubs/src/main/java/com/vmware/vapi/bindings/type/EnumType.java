// Stands in for the maker's library: only what this project calls.
package com.vmware.vapi.bindings.type;

/** The type of a vAPI enumeration: its name and the Java class of its values. */
public class EnumType {
   private final String name;
   private final Class<?> bindingClass;

   public EnumType(String name, Class<?> bindingClass) {
      this.name = name;
      this.bindingClass = bindingClass;
   }

   public String getName() {
      return name;
   }

   public Class<?> getBindingClass() {
      return bindingClass;
   }
}
