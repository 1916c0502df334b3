/*
 * Looks up localized strings by key in the "Vmrc" resource bundle, passing ResourceUtil this
 * class's own class loader for the lookup.
 */
package com.vmware.vsphere.client.vmrc;

import com.vmware.vise.util.i18n.ResourceUtil;

/**
 * Class for loading localized resources from ResourceBundle
 */
public class VmrcResources {
   private static final String RESOURCE_BUNDLE_NAME = "Vmrc";

   public static String getLocalizedString(final String key) {
      return ResourceUtil.getString(RESOURCE_BUNDLE_NAME, key,
            VmrcResources.class.getClassLoader());
   }
}
