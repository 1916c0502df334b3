/*
 * Looks up localized strings in the networkservice bundle through this class's own class loader,
 * substituting the given variables; the private constructor blocks instantiation.
 */
package com.vmware.vsphere.client.networking.util;

import com.vmware.vise.util.i18n.ResourceUtil;

/**
 * Localization utilities
 */
public final class I18nUtil {

   private static final String BUNDLE_NAME = "networkservice";

   public static String text(String key, String... variables) {
      ClassLoader classLoader = I18nUtil.class.getClassLoader();
      return ResourceUtil.getString(BUNDLE_NAME, key, variables, classLoader);
   }

   private I18nUtil() {
   }
}
