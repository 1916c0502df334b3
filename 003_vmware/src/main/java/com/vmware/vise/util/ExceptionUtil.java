package com.vmware.vise.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Exception helpers.
 */
public final class ExceptionUtil {
   private ExceptionUtil() {
   }

   /**
    * @return the stack trace of the exception as text
    */
   public static String getStackTrace(Throwable t) {
      StringWriter writer = new StringWriter();
      t.printStackTrace(new PrintWriter(writer));
      return writer.toString();
   }

   /**
    * @return the current thread's stack trace as text
    */
   public static String getCurrentStackTrace() {
      StringBuilder sb = new StringBuilder();
      StackTraceElement[] stack = Thread.currentThread().getStackTrace();
      // skip getStackTrace and this method
      for (int i = 2; i < stack.length; i++) {
         sb.append("\tat ").append(stack[i]).append('\n');
      }
      return sb.toString();
   }

   /**
    * @return whether the exception or one of its causes is of the given class
    */
   public static boolean isCausedBy(Throwable t, Class<? extends Throwable> type) {
      for (Throwable cause = t; cause != null; cause = cause.getCause()) {
         if (type.isInstance(cause)) {
            return true;
         }
         if (cause.getCause() == cause) {
            break;
         }
      }
      return false;
   }

   /**
    * @return the innermost cause of the exception (itself when it has none)
    */
   public static Throwable unwrap(Throwable t) {
      Throwable result = t;
      while (result.getCause() != null && result.getCause() != result) {
         result = result.getCause();
      }
      return result;
   }

   /**
    * @return the exception's cause, or the exception itself when it has none
    */
   public static Throwable removeOuterException(Throwable t) {
      return t.getCause() != null ? t.getCause() : t;
   }
}
