package com.vmware.vsphere.client.security.internal;

import com.vmware.vise.util.PropertyUtil;

import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Various configuration options, configurable through the config file or
 * System properties. Only the values of the public constants can be retrieved
 * from the class.
 */
public final class Config {

   private static final Log _logger = LogFactory.getLog(Config.class);

   /**
    * File name used for retrieving config values.
    */
   private static final String CONFIG_FILE_NAME =
         "security-service-vsphere.properties";

   /**
    * Max time a task might be waiting in the thread pool queue before a
    * warning is logged
    */
   public static final long THREAD_POOL_WARN_QUEUE_WAIT_TIME_THRESHOLD_NANOS;

   /**
    * Step size in number of delayed tasks relative to which a warning will be
    * logged.
    */
   public static final int THREAD_POOL_WARN_DIAGNOSTICS_DELAYED_TASK_STEP_SIZE;

   /**
    * Step size in number of rejected tasks relative to which a warning will be
    * logged.
    */
   public static final int THREAD_POOL_WARN_DIAGNOSTICS_REJECTED_TASK_STEP_SIZE;

   /**
    * Max time a task might be executing before a warning is logged
    */
   public static final long THREAD_POOL_WARN_EXECUTION_TIME_THRESHOLD_NANOS;

   /**
    * Step size in number of slow tasks relative to which a warning will be
    * logged.
    */
   public static final int THREAD_POOL_WARN_DIAGNOSTICS_SLOW_TASK_STEP_SIZE;

   /**
    * Min time in nanoseconds between consecutive logging of thread pool
    * diagnostics
    */
   public static final long THREAD_POOL_WARN_DIAGNOSTICS_MIN_TIME_APART_NANOS;

   static {
      // The file is looked up through this class's own class loader, so it has to be on that
      // loader's classpath.
      final ClassLoader cl = Config.class.getClassLoader();
      final Properties config =
            PropertyUtil.loadProperties(cl, CONFIG_FILE_NAME);
      // Loading continues with a null config; every getter below is still called with it.
      if (config == null) {
         _logger.warn("Properties file not found. Will use System properties or, "
               + "if they are not specified or not valid, will use defaults.");
      }

      // The configured value is in milliseconds and is stored in nanoseconds. The default 5000 ms
      // becomes 5,000,000,000 ns. TimeUnit.toNanos saturates at Long.MAX_VALUE instead of
      // overflowing.
      THREAD_POOL_WARN_QUEUE_WAIT_TIME_THRESHOLD_NANOS =
            TimeUnit.MILLISECONDS.toNanos(PropertyUtil.getLongProperty(
                  config,
                  "threadPool.warning.queueWaitTimeThreshold",
                  5000L));
      // Each constant is read once, when the class is initialised. Changing the file later has no
      // effect on a loaded class.
      THREAD_POOL_WARN_DIAGNOSTICS_DELAYED_TASK_STEP_SIZE = PropertyUtil
            .getIntProperty(
                  config,
                  "threadPool.warning.diagnostics.delayedTaskStepSize",
                  20);
      THREAD_POOL_WARN_DIAGNOSTICS_REJECTED_TASK_STEP_SIZE = PropertyUtil
            .getIntProperty(
                  config,
                  "threadPool.warning.diagnostics.rejectedTaskStepSize",
                  20);
      THREAD_POOL_WARN_EXECUTION_TIME_THRESHOLD_NANOS =
            TimeUnit.MILLISECONDS.toNanos(PropertyUtil.getLongProperty(
                  config,
                  "threadPool.warning.executionTimeThreshold",
                  5000L));
      THREAD_POOL_WARN_DIAGNOSTICS_SLOW_TASK_STEP_SIZE = PropertyUtil
            .getIntProperty(
                  config,
                  "threadPool.warning.diagnostics.slowTaskStepSize",
                  20);
      // The default 60000 ms (one minute) becomes 60,000,000,000 ns.
      THREAD_POOL_WARN_DIAGNOSTICS_MIN_TIME_APART_NANOS =
            TimeUnit.MILLISECONDS.toNanos(PropertyUtil.getLongProperty(
                  config,
                  "threadPool.warning.diagnostics.minTimeApart",
                  60000L));
   }
}
