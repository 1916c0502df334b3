package com.vmware.vise.util.tracing;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.slf4j.MDC;

/**
 * The trace span of the current thread's operation: its name goes into the log
 * context (MDC key "operation"), and errors are recorded against it in the log.
 */
public final class TracingUtil {
   private static final Log _logger = LogFactory.getLog(TracingUtil.class);
   private static final String OPERATION_KEY = "operation";

   private TracingUtil() {
   }

   /**
    * Names the operation the current thread performs.
    */
   public static void setActiveSpanOperationName(String operationName) {
      MDC.put(OPERATION_KEY, operationName);
   }

   /**
    * Records the error against the current operation.
    */
   public static void logErrorToCurrentActiveSpan(Throwable error) {
      _logger.debug("Operation " + MDC.get(OPERATION_KEY) + " failed", error);
   }
}
