// Stands in for the maker's library: only what this project calls.
package com.vmware.vapi.data;

import java.util.Objects;

/** The definition of an error an operation may report, by its type id. */
public class ErrorDefinition {
   private final String name;

   public ErrorDefinition(String name) {
      this.name = name;
   }

   public String getName() {
      return name;
   }

   @Override
   public boolean equals(Object o) {
      return o instanceof ErrorDefinition && Objects.equals(name, ((ErrorDefinition) o).name);
   }

   @Override
   public int hashCode() {
      return Objects.hashCode(name);
   }
}
