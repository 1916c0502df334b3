package com.vmware.vsphere.client.h5.host.util;

import com.vmware.vise.util.i18n.ResourceUtil;

/**
 * HostStringUtil is used to retrieve host-related strings. It requires locale
 * rb files and respective plugin configurations to be present.
 *
 */
public class HostStringUtil {

   /**
    * The host client resource bundle
    */
   private static final String H5_HOST_SERVICE_STRINGS = "h5hostservice";

   /**
    * Private empty constructor
    */
   private HostStringUtil() {
   }

   /**
    * Gets a string for specified key
    *
    * @param key
    *           A resource bundle key for getting the message
    * @param parameters
    *           Arguments to be formatted in the message Can be null
    * @return A string assigned to the key or null if it is not specified in the bundle
    */
   public static String getString(String key, String... parameters) {
      // The h5hostservice bundle is loaded through this class's class loader, so it must be
      // visible to that loader, not only to the caller's.
      return ResourceUtil.getString(H5_HOST_SERVICE_STRINGS, key, parameters, HostStringUtil.class
            .getClassLoader());
   }
}
