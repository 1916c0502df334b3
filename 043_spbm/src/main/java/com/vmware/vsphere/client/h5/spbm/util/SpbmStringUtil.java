/*
 * Looks up localized strings by key in the h5spbmservice resource bundle, loaded through this
 * class's class loader, with optional parameters for templates. getEmptyIfNull maps null to an
 * empty string.
 */
package com.vmware.vsphere.client.h5.spbm.util;

import com.vmware.vise.util.i18n.ResourceUtil;

/**
 * Provides methods for obtaining locale specific strings from the spbm
 * services properties files.
 */
public class SpbmStringUtil {

   public static final String H5_SPBM_SERVICE_STRINGS = "h5spbmservice";

   public static String getString(String key) {
      return ResourceUtil.getString(H5_SPBM_SERVICE_STRINGS, key, SpbmStringUtil.class.getClassLoader());
   }

   /**
    * ComplianceFailureFormatter uses this overload to fill its range, set and
    * namespace-and-property templates.
    */
   public static String getString(String key, String... parameters) {
      return ResourceUtil.getString(H5_SPBM_SERVICE_STRINGS,
            key, parameters, SpbmStringUtil.class.getClassLoader());
   }

   public static String getEmptyIfNull(String s) {
      return s == null ? "" : s;
   }
}
