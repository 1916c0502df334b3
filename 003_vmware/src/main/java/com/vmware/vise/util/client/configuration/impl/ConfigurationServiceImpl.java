/*
 * Holds the settings copied from the given Properties in a concurrent map, which addProperty can
 * change at run time.
 */
package com.vmware.vise.util.client.configuration.impl;

import com.vmware.vise.util.client.configuration.ConfigurationService;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The settings of the web client, from a properties file the start loads.
 */
public class ConfigurationServiceImpl implements ConfigurationService {
   /**
    * A concurrent map lets addProperty write while other threads read settings.
    */
   private final Map<String, String> _properties = new ConcurrentHashMap<String, String>();

   public ConfigurationServiceImpl(Properties properties) {
      // stringPropertyNames also covers the Properties defaults and skips any key or value that is
      // not a String.
      for (String name : properties.stringPropertyNames()) {
         _properties.put(name, properties.getProperty(name));
      }
   }

   @Override
   public String getProperty(String name) {
      return _properties.get(name);
   }

   @Override
   public void addProperty(String name, String value) {
      // ConcurrentHashMap rejects null values, so a null value removes the setting, and
      // getProperty then returns null.
      if (value == null) {
         _properties.remove(name);
      } else {
         _properties.put(name, value);
      }
   }
}
