/*
 * Groups dotted switch version strings as named constants in the nested Version class so other
 * code can refer to them by name.
 */
package com.vmware.vsphere.client.h5.network.util;

public class DvsUtil {
   public class Version {
      public static final String _670 = "6.7.0";
      public static final String _660 = "6.6.0";
      public static final String _650 = "6.5.0";
      public static final String _600 = "6.0.0";
      public static final String _550 = "5.5.0";
      public static final String _510 = "5.1.0";
      public static final String _500 = "5.0.0";
   }
}
