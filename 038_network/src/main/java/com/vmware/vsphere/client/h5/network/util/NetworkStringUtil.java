/*
 * Looks up localized strings by key in the h5networkservice resource bundle through ResourceUtil,
 * always passing this class's class loader.
 */
package com.vmware.vsphere.client.h5.network.util;

import com.vmware.vise.util.i18n.ResourceUtil;

import org.apache.commons.lang3.StringUtils;

public class NetworkStringUtil {

   public static final String H5_NETWORK_SERVICE_STRINGS = "h5networkservice";

   public static String getString(String key) {
      return ResourceUtil.getString(H5_NETWORK_SERVICE_STRINGS, key,
            NetworkStringUtil.class.getClassLoader());
   }

   /**
    * The extra parameters are handed to ResourceUtil along with the key, for use in the message.
    */
   public static String getString(String key, String... messageParams) {
      return ResourceUtil.getString(H5_NETWORK_SERVICE_STRINGS, key, messageParams,
            NetworkStringUtil.class.getClassLoader());
   }

   /**
    * Null and empty input both give the localized "na" string.
    */
   public static String returnNaIfEmpty(String value) {
      if (StringUtils.isEmpty(value)) {
         return getString("na");
      }
      return value;
   }
}
