package com.vmware.vsphere.client.util;

import com.vmware.vise.util.i18n.ResourceUtil;

/**
 * Util functions for retrieving the resource text from ServerModulesCommon.properties.
 */
public final class ServerModulesCommonUtil {
   private static final String BUNDLE_NAME = "ServerModulesCommon";
   
   /**
    * Method that searches for the descriptor with the specified key in the specified bundle.
    * 
    * @param key
    *           The key of the descriptor
    * @param args
    *           Extra arguments
    * @return the specified descriptor
    */
   public static String text(final String key, final String... args) {
      ClassLoader classLoader = ServerModulesCommonUtil.class.getClassLoader();
      return ResourceUtil.getString(BUNDLE_NAME, key, args, classLoader);
   }
   
   private ServerModulesCommonUtil() {
      
   }
}
