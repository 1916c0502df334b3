package com.vmware.vsphere.client.h5.storage.util.internal;

import com.vmware.vise.util.i18n.ResourceUtil;

/**
 * Convenient string helper that gets resources for the indicated key.
 *
 */
public class StorageStringUtil {
   public static final String H5_STORAGE_SERVICE_STRINGS = "h5storageservice";

   /**
    * Get a string based on the specified string key from the
    * h5storageservice resource bundle.
    */
   public static String getString(String key) {
      // This class's own class loader is passed, so the bundle is looked up where this class was
      // loaded.
      return ResourceUtil.getString(H5_STORAGE_SERVICE_STRINGS, key,
            StorageStringUtil.class.getClassLoader());
   }

   /**
    * Get a string based on the specified string key and parameters from the
    * h5storageservice resource bundle.
    */
   public static String getString(String key, String... parameters) {
      return ResourceUtil.getString(H5_STORAGE_SERVICE_STRINGS, key, parameters,
            StorageStringUtil.class.getClassLoader());
   }

   /**
    * Only null is mapped to ""; any other value is returned as is.
    */
   public static String getEmptyIfNull(String s) {
      if (s == null) {
         return "";
      }

      return s;
   }
}
