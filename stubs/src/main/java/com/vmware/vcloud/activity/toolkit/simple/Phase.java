// Stands in for the maker's library: only what this project calls.
package com.vmware.vcloud.activity.toolkit.simple;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * The next step of a {@link SimpleActivity}: either a phase method of the activity with the arguments it
 * was named with, run once the futures registered before it are done, or the end of the activity with
 * its result.
 */
public final class Phase {

   private final Method method;
   private final Object[] arguments;
   private final Object result;

   private Phase(Method method, Object[] arguments, Object result) {
      this.method = method;
      this.arguments = arguments;
      this.result = result;
   }

   static Phase next(Method method, Object[] arguments) {
      return new Phase(method, arguments, null);
   }

   static Phase finished(Object result) {
      return new Phase(null, null, result);
   }

   boolean isFinished() {
      return method == null;
   }

   Object getResult() {
      return result;
   }

   Phase run(SimpleActivity<?> activity) throws Exception {
      try {
         method.setAccessible(true);
         return (Phase) method.invoke(activity, arguments);
      } catch (InvocationTargetException e) {
         throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
      }
   }

   @Override
   public String toString() {
      return isFinished() ? "finished" : method.getName();
   }
}
