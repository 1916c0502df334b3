package com.vmware.vise.util;

/**
 * Argument checks.
 */
public final class ValidationUtil {
   private ValidationUtil() {
   }

   /**
    * @throws IllegalArgumentException when a parameter is null (a null array
    *       counts as one null parameter)
    */
   public static void paramsNotNull(Object... params) {
      if (params == null) {
         throw new IllegalArgumentException("Parameter 1 is null");
      }
      for (int i = 0; i < params.length; i++) {
         if (params[i] == null) {
            throw new IllegalArgumentException("Parameter " + (i + 1) + " is null");
         }
      }
   }

   /**
    * @return the value
    * @throws IllegalArgumentException with the message when the value is null
    */
   public static <T> T notNull(T value, String message) {
      if (value == null) {
         throw new IllegalArgumentException(message);
      }
      return value;
   }
}
