package com.vmware.vsphere.client.util;

import com.vmware.vise.util.i18n.ResourceUtil;

/**
 * Utility methods for getting localized resources.
 */
public class I18nUtil {
   private static final String BUNDLE_NAME = "networkservice";

   /**
    * Returns localized string for the specified key.
    *
    * @param resourceKey the key of the message to be localized
    * @param args the arguments of the message if needed
    * @return the localized message for the specified key
    */
   public static String text(String resourceKey, String... args) {
      // Loads the bundle through this class's own class loader, so the "networkservice" bundle is
      // looked up on this module's classpath.
      return ResourceUtil.getString(BUNDLE_NAME, resourceKey, args, 
                                    I18nUtil.class.getClassLoader());
   }
   
   /**
    * Private so the class holds only static helpers.
    */
   private I18nUtil() {
      // prevent class instantiation
   }
}
