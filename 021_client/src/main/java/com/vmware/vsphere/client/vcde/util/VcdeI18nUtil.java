/*
 * Looks up localized text from the VcdeService bundle, filling in any arguments given with the
 * key.
 */
package com.vmware.vsphere.client.vcde.util;

import com.vmware.vise.util.i18n.ResourceUtil;

/**
 * Utility class for transforming i18n Strings
 */
public final class VcdeI18nUtil {

   private final static String BUNDLE_NAME = "VcdeService";

   public static String text(final String key, final String... arguments) {
      // Uses this class's own loader so the bundle is resolved from this module's resources.
      ClassLoader classLoader = VcdeI18nUtil.class.getClassLoader();
      return ResourceUtil.getString(BUNDLE_NAME, key, arguments, classLoader);
   }

   private VcdeI18nUtil() {}

}
