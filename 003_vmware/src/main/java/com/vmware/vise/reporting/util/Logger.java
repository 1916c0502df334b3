package com.vmware.vise.reporting.util;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The logs of the reporting classes.
 */
public final class Logger {
   private Logger() {
   }

   public static Log getLog(Class<?> clazz) {
      return LogFactory.getLog(clazz);
   }
}
