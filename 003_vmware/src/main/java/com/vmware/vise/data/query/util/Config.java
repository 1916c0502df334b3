/*
 * Reads the data-services-framework.properties resource once, when the class initializes, and
 * exposes adapter thread pool sizes and profiling time thresholds as static final constants. The
 * static block loads the file into a Properties object. Each constant is then read through a typed
 * helper that falls back to a hard-coded default. As a result, a missing file, a failed load or a
 * bad value still leaves every constant set, and problems are only logged.
 */
package com.vmware.vise.data.query.util;

import com.vmware.vise.util.io.StreamUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Config {
   private static final Log _logger = LogFactory.getLog(Config.class);
   
   public static final int THREAD_POOL_CORE_SIZE;
   public static final int THREAD_POOL_MAXIMUM_SIZE;
   public static final int THREAD_POOL_LOGGABLE_SIZE_CHANGE;
   
   public static final long QUERY_BATCH_TIME_THRESHOLD;
   public static final long DATA_PROVIDER_ADAPTER_TIME_THRESHOLD;
   public static final long PROPERTY_PROVIDER_ADAPTER_TIME_THRESHOLD;
   public static final long PROPERTY_PROVIDER_BEAN_METHOD_TIME_THRESHOLD;
   
   static {
      Properties config = new Properties();
      ClassLoader cl = Config.class.getClassLoader();
      // A null stream means the resource is not on the class path, so config stays empty and every
      // lookup below returns its default.
      InputStream in = cl.getResourceAsStream("data-services-framework.properties");
      if (in != null) {
         try {
            config.load(in);
         } catch (IOException e) {
            _logger.error("Failed to load the Data Service configuration properties", e);
         } finally {
            // Closing in finally releases the stream whether load succeeded or threw.
            StreamUtil.close(in);
         }
      } else {
         _logger.warn("Data Service config.properties file not found. Will use defaults.");
      }
      
      // With no file or no key, the core size is 200 and the maximum is 500.
      THREAD_POOL_CORE_SIZE = getIntProperty(config, "adapters.threadPool.coreSize", 200);
      THREAD_POOL_MAXIMUM_SIZE = getIntProperty(config, "adapters.threadPool.maximumSize", 500);
      THREAD_POOL_LOGGABLE_SIZE_CHANGE = getIntProperty(config, "adapters.threadPool.loggableSizeChange", 100);
      
      // profiling performance timings
      QUERY_BATCH_TIME_THRESHOLD = getLongProperty(config, "profiling.queryBatchTimeThreshold", 5000l);
      DATA_PROVIDER_ADAPTER_TIME_THRESHOLD = getLongProperty(config, "profiling.dataAdapterTimeThreshold", 4000l);
      PROPERTY_PROVIDER_ADAPTER_TIME_THRESHOLD = getLongProperty(config,
            "profiling.propertyProviderAdapterTimeThreshold", 4000l);
      PROPERTY_PROVIDER_BEAN_METHOD_TIME_THRESHOLD = getLongProperty(config,
            "profiling.propertyProviderBeanMethodTimeThreshold", 4000l);
   }
   
   /**
    * Returns defaultValue when the key is absent or its text is not a valid int; for example,
    * "abc" for coreSize logs an error and yields 200.
    */
   private static int getIntProperty(Properties props, String propName, int defaultValue) {
      int value = defaultValue;
      
      String sPropValue = props.getProperty(propName);
      if (sPropValue != null) {
         try {
            value = Integer.valueOf(sPropValue);
         } catch (NumberFormatException e) {
            _logger.error("The property " + propName + " cannot be parsed to int. Will use the default value: "
                  + defaultValue, e);
         }
      }
      
      return value;
   }
   
   /**
    * Works like getIntProperty but parses a long, so "4000" becomes 4000 and unparseable text
    * keeps the default.
    */
   private static long getLongProperty(Properties props, String propName, long defaultValue) {
      long value = defaultValue;
      
      String sPropValue = props.getProperty(propName);
      if (sPropValue != null) {
         try {
            value = Long.valueOf(sPropValue);
         } catch (NumberFormatException e) {
            _logger.error("The property " + propName + " cannot be parsed to long. Will use the default value: "
                  + defaultValue, e);
         }
      }
      
      return value;
   }
}
