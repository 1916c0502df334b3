package com.vmware.vsphere.vcde.diagnostics;

import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;

/**
 * Holds the context of the API call the current thread serves.
 */
public final class ApiCallContextHolder {

   private static final Logger logger = LoggerHelper.getLogger(ApiCallContextHolder.class);

   private static final ThreadLocal<ApiCallContext> current = new ThreadLocal<ApiCallContext>();

   private ApiCallContextHolder() {
   }

   public static void set(ApiCallContext context) {
      current.set(context);
   }

   /**
    * @return the current thread's context, or null outside an API call
    */
   public static ApiCallContext get() {
      return current.get();
   }

   /**
    * Adds a rate sample to the current context; does nothing outside an API call.
    */
   public static void addRateSample(String name, Unit unit, long value) {
      ApiCallContext context = current.get();
      if (context != null) {
         context.addRateSample(name, unit, value);
      }
   }

   /**
    * Ends the current context, logging its samples.
    */
   public static void clear() {
      ApiCallContext context = current.get();
      if (context != null) {
         logger.debug("API call {0}", context);
         current.remove();
      }
   }
}
