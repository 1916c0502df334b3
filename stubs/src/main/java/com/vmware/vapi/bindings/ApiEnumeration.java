// Stands in for the maker's library: only what this project calls.
package com.vmware.vapi.bindings;

import java.io.Serializable;
import java.util.Objects;

/**
 * A vAPI enumeration value. Binding enumerations are classes with one constant per known value and
 * {@code valueOf(String)}; a value the binding does not know keeps its name.
 */
public abstract class ApiEnumeration<T extends ApiEnumeration<T>> implements Serializable {
   private static final long serialVersionUID = 1L;

   private final String name;

   protected ApiEnumeration(String name) {
      this.name = Objects.requireNonNull(name);
   }

   public String name() {
      return name;
   }

   @Override
   public boolean equals(Object o) {
      return o != null && o.getClass() == getClass() && name.equals(((ApiEnumeration<?>) o).name);
   }

   @Override
   public int hashCode() {
      return name.hashCode();
   }

   @Override
   public String toString() {
      return name;
   }
}
