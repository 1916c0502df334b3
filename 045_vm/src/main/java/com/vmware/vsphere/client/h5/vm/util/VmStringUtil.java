package com.vmware.vsphere.client.h5.vm.util;

import com.vmware.vise.util.i18n.ResourceUtil;

/**
 * Localization and String manipulation utility class for the VM service
 */
public class VmStringUtil {
   private static final String H5_VM_SERVICE_STRINGS = "h5vmservice";

   /**
    * Only static methods, so no instances.
    */
   private VmStringUtil() {}

   /**
    * @param key - the localization key to find
    * @return the localized string corresponding to the key
    */
   public static String getString(String key) {
      // The bundle is loaded with this class's class loader, so it resolves from this module.
      return ResourceUtil.getString(H5_VM_SERVICE_STRINGS, key,
            VmStringUtil.class.getClassLoader());
   }

   /**
    * @param key - the localization key to find
    * @param parameters - the localized string's parameters
    * @return the localized string corresponding to the key, formatted using the given parameters
    */
   public static String getString(String key, String... parameters) {
      // A call with only a key binds to the single-argument overload, because Java prefers the
      // non-varargs method.
      return ResourceUtil.getString(H5_VM_SERVICE_STRINGS, key,
            parameters, VmStringUtil.class.getClassLoader());
   }
}
