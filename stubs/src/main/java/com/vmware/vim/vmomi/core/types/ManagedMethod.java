// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.vmomi.core.types;

import java.lang.reflect.Method;

/** A method of a managed-object type; one instance per method, so instances compare by identity. */
public class ManagedMethod {

   private final Method method;

   ManagedMethod(Method method) {
      this.method = method;
   }

   public Method getMethod() {
      return method;
   }

   @Override
   public String toString() {
      return method.getDeclaringClass().getSimpleName() + "." + method.getName();
   }
}
