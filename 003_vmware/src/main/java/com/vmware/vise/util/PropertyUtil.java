/*
 * Reads settings as booleans, ints or longs, either from a configuration service or from a
 * Properties object that falls back to the system property of the same name. All the integer
 * readers go through parseLong, which gives the default for a null or blank value and logs a
 * warning before giving the default for one that is not a number. The int readers parse a long
 * first and then narrow it, falling back to the default when the value does not fit.
 * loadProperties reads a class path resource for use with the Properties readers.
 */
package com.vmware.vise.util;

import com.vmware.vise.util.client.configuration.ConfigurationService;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Reads typed settings. A setting that is missing or not of the type gives the
 * default.
 */
public final class PropertyUtil {
   private static final Log _logger = LogFactory.getLog(PropertyUtil.class);

   private PropertyUtil() {
   }

   /**
    * @return the properties of the class path resource, null when there is none
    *       or it cannot be read
    */
   public static Properties loadProperties(ClassLoader classLoader, String resourceName) {
      // A null stream is allowed here, because try-with-resources skips close on null, so the
      // check below can return null for a missing resource.
      try (InputStream in = classLoader.getResourceAsStream(resourceName)) {
         if (in == null) {
            return null;
         }
         Properties properties = new Properties();
         properties.load(in);
         return properties;
      } catch (IOException e) {
         _logger.warn("Cannot read the properties " + resourceName, e);
         return null;
      }
   }

   public static boolean getBooleanProperty(ConfigurationService configurationService,
         String name, boolean defaultValue) {
      String value = configurationService != null ? configurationService.getProperty(name) : null;
      // Any non-blank text other than "true" in any case, such as "yes", gives false rather than
      // the default.
      return value != null && !value.trim().isEmpty()
            ? Boolean.parseBoolean(value.trim()) : defaultValue;
   }

   public static int getIntProperty(ConfigurationService configurationService, String name,
         int defaultValue) {
      long value = parseLong(configurationService != null
            ? configurationService.getProperty(name) : null, name, defaultValue);
      // The round trip through int detects overflow: "3000000000" parses as a long, but (int)
      // turns it into -1294967296, which is not equal, so the default is returned.
      return value == (int) value ? (int) value : defaultValue;
   }

   public static long getLongProperty(ConfigurationService configurationService, String name,
         long defaultValue) {
      return parseLong(configurationService != null
            ? configurationService.getProperty(name) : null, name, defaultValue);
   }

   /**
    * @return the value of the properties (may be null), else of the system
    *       property of the name, else the default
    */
   public static int getIntProperty(Properties properties, String name, int defaultValue) {
      long value = parseLong(lookUp(properties, name), name, defaultValue);
      return value == (int) value ? (int) value : defaultValue;
   }

   public static long getLongProperty(Properties properties, String name, long defaultValue) {
      return parseLong(lookUp(properties, name), name, defaultValue);
   }

   private static String lookUp(Properties properties, String name) {
      String value = properties != null ? properties.getProperty(name) : null;
      // The system property is read only when the Properties object lacks the name, so a blank
      // value there still wins and leads to the default.
      return value != null ? value : System.getProperty(name);
   }

   private static long parseLong(String value, String name, long defaultValue) {
      if (value == null || value.trim().isEmpty()) {
         return defaultValue;
      }
      try {
         // Trimming lets " 42 " parse, while "4.2" throws and is logged.
         return Long.parseLong(value.trim());
      } catch (NumberFormatException e) {
         _logger.warn("The setting " + name + "=" + value + " is not a number; using "
               + defaultValue);
         return defaultValue;
      }
   }
}
