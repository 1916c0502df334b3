package com.vmware.vise.util.i18n;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * All the strings of one resource bundle, by locale.
 */
public class LocalizationMessageSource {
   private final String _bundleName;

   public LocalizationMessageSource(String bundleName) {
      _bundleName = bundleName;
   }

   /**
    * @return the bundle's strings in the locale by key; empty when there is no
    *       such bundle
    */
   public Map<String, String> getProperties(Locale locale) {
      Map<String, String> result = new HashMap<String, String>();
      ResourceBundle bundle;
      try {
         bundle = ResourceBundle.getBundle(_bundleName, locale, getClass().getClassLoader());
      } catch (MissingResourceException e) {
         return result;
      }
      for (Enumeration<String> keys = bundle.getKeys(); keys.hasMoreElements();) {
         String key = keys.nextElement();
         result.put(key, bundle.getString(key));
      }
      return result;
   }
}
