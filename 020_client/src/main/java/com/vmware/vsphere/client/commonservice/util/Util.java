package com.vmware.vsphere.client.commonservice.util;

import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.util.i18n.ResourceUtil;

import org.apache.commons.lang3.ArrayUtils;

public class Util {
   public static String H5_COMMON_SERVICE_STRINGS = "h5commonservice";

   /**
    * Looks up the key in the "h5commonservice" bundle through this class's class loader.
    */
   public static String getLocalizedString(String key) {
      return ResourceUtil.getString(H5_COMMON_SERVICE_STRINGS, key,
            Util.class.getClassLoader());
   }

   public static String getLocalizedString(String key, String... parameters) {
      return ResourceUtil.getString(H5_COMMON_SERVICE_STRINGS, key, parameters,
            Util.class.getClassLoader());
   }
   
   /**
    * Iterates through property values and returns object found with the specified propertyName
    *
    * @param properties array of property values to iterate
    * @param propertyName name of the specific property
    * @return object found with specific property name
    */
   public static <T> T getProperty(PropertyValue[] properties, String propertyName) {
      // A null or empty array gives null.
      if (ArrayUtils.isEmpty(properties)) {
         return null;
      }
      
      T result = null;
      // The loop does not stop at the first match, so when names differ only in case the last one
      // wins; propertyName must not be null.
      for (PropertyValue pv : properties) {
         if (propertyName.equalsIgnoreCase(pv.propertyName)) {
            @SuppressWarnings("unchecked")
            T value = (T) pv.value;
            result = value;
         }
      }
      return result;
   }
}
