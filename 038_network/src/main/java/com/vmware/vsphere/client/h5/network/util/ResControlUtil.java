/*
 * Turns a network I/O control API version name into a localized label, with "na" for an empty name
 * or an unrecognized version.
 */
package com.vmware.vsphere.client.h5.network.util;

import com.vmware.vim.binding.vim.DistributedVirtualSwitch;

import org.apache.commons.lang3.StringUtils;

public class ResControlUtil {

   public static final String DEFAULT_POOL_KEY = "-1";

   public static final int NIOC_V3 = 3;
   public static final int NIOC_V2 = 2;

   /**
    * Returns a user friendly string version
    */
   public static String formatNiocVersion(String niocApiVersion) {
      // Returns early for null, because Enum.valueOf throws NullPointerException on a null name.
      if (StringUtils.isEmpty(niocApiVersion)) {
         return NetworkStringUtil.getString("na");
      }

      String niocVersionLabel;

      // valueOf throws IllegalArgumentException for a non-empty name that matches no constant. The
      // default branch covers any constant other than version2 and version3.
      switch (DistributedVirtualSwitch.NetworkResourceControlVersion.valueOf(niocApiVersion)) {
         case version3:
            niocVersionLabel = NetworkStringUtil.getString("Network.IO.Control.version3");
         break;

         case version2:
            niocVersionLabel = NetworkStringUtil.getString("Network.IO.Control.version2");
         break;

         default:
            niocVersionLabel = NetworkStringUtil.getString("na");
         break;
      }

      return niocVersionLabel;
   }

}
