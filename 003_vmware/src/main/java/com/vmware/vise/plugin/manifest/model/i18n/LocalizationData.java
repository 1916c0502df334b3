package com.vmware.vise.plugin.manifest.model.i18n;

import java.util.Map;

/**
 * The supported locales and, for each string key, its value in each locale.
 */
public class LocalizationData {
   public String[] supportedLocales;
   public Map<String, Map<LanguageTag, String>> definitions;

   public String[] getSupportedLocales() {
      return supportedLocales;
   }

   public void changeSupportedLocales(String[] supportedLocales) {
      this.supportedLocales = supportedLocales;
   }
}
