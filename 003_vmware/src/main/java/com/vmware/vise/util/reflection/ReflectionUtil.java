/*
 * Builds a short method signature from the simple names of the declaring class and the parameter
 * types, with no package or return type.
 */
package com.vmware.vise.util.reflection;

import java.lang.reflect.Method;

/**
 * Reflection helpers.
 */
public final class ReflectionUtil {
   private ReflectionUtil() {
   }

   /**
    * @return the method's class, name and parameter types, e.g.
    *       "Foo.bar(String, int)"
    */
   public static String getBasicSignatureInfo(Method method) {
      StringBuilder sb = new StringBuilder();
      sb.append(method.getDeclaringClass().getSimpleName()).append('.').append(method.getName())
            .append('(');
      Class<?>[] params = method.getParameterTypes();
      for (int i = 0; i < params.length; i++) {
         if (i > 0) {
            sb.append(", ");
         }
         // Simple names drop packages, so an array reads "String[]" and a nested class shows only
         // its own name.
         sb.append(params[i].getSimpleName());
      }
      return sb.append(')').toString();
   }
}
