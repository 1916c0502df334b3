package com.vmware.vise.search.util;

import com.vmware.vise.util.i18n.ResourceUtil;

/**
 * Strings of the search service's resource bundle in the current locale.
 */
public final class LocalizationUtil {
   private static final String RESOURCE_BUNDLE_NAME = "SearchService";

   private LocalizationUtil() {
   }

   /**
    * @return the string of the key, the key itself when the bundle lacks it
    */
   public static String getLocalizedString(String key) {
      return ResourceUtil.getString(RESOURCE_BUNDLE_NAME, key, LocalizationUtil.class.getClassLoader());
   }
}
