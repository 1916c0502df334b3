/*
 * Looks up localized strings in the SecurityServiceVsphere resource bundle, filling in the given
 * parameters and using this class's class loader.
 */
package com.vmware.vsphere.client.security;

import com.vmware.vise.util.i18n.ResourceUtil;

public class Util {
   private static final String RESOURCE_BUNDLE_NAME = "SecurityServiceVsphere";

   public static String getLocalizedString(String key, String... parameters) {
      return ResourceUtil.getString(RESOURCE_BUNDLE_NAME,
            key, parameters, Util.class.getClassLoader());
   }
}
