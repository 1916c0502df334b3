package com.vmware.vsphere.client.storage.i18n;

import com.vmware.vise.util.i18n.ResourceUtil;

/**
 * Utility class for loading resource messages per current locale.
 */
public class I18nUtil {

   /**
    * Bundle base name; the lookup uses this class's class loader, so the bundle must be reachable
    * from it.
    */
   private static final String RESOURCE_BUNDLE_NAME = "StorageService";

   /**
    * Retrieves the resource message for resourceKey from the bundle matching
    * the current locale.
    *
    * @param resourceKey
    *           the key whose value is to be retrieved.
    * @return the resource string in the bundle for the resourceKey and current
    *         locale.
    */
   public static String getLocalizedString(String resourceKey) {
      // Passing this class's loader makes the lookup independent of which caller's loader is
      // active.
      return ResourceUtil.getString(RESOURCE_BUNDLE_NAME, resourceKey,
            I18nUtil.class.getClassLoader());
   }

   /**
    * Retrieves the resource message for resourceKey with parameters from the
    * bundle matching the current locale.
    *
    * @param resourceKey
    *           the key whose value is to be retrieved.
    * @param params
    *           text which is inserted in the resource message.
    * @return the resource string in the bundle for the resourceKey and current
    *         locale.
    */
   public static String getLocalizedString(String resourceKey,
         String[] params) {
      // Each entry of params fills the matching placeholder of the message.
      return ResourceUtil.getString(RESOURCE_BUNDLE_NAME, resourceKey,
            params, I18nUtil.class.getClassLoader());
  }
}
