package com.vmware.vise.util;

/**
 * Type checks.
 */
public final class TypeUtil {
   private TypeUtil() {
   }

   /**
    * @return whether the object is of exactly the given class (not a subclass)
    */
   public static boolean isOfType(Object object, Class<?> type) {
      return object != null && object.getClass().equals(type);
   }
}
