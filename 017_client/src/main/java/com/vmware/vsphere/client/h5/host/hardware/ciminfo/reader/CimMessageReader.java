/*
 * Looks up display strings for CIM data in the cim-names and cim-messages resource bundles, loaded
 * through this class's class loader; getLabel builds on getName and substitutes a caller value
 * when no name is found.
 */
package com.vmware.vsphere.client.h5.host.hardware.ciminfo.reader;

import com.vmware.vise.util.i18n.ResourceUtil;

public class CimMessageReader {

   // if there is no name, build it from property
   public static String getLabel(String nameKey, String fallback) {
      String label = getName(nameKey);
      // A result equal to the key itself is treated as a missing name, so the fallback with a
      // colon appended is returned instead.
      if (label.equals(nameKey)) {
         label = fallback + ":"; //$NON-NLS-1$
      }
      return label;
   }

   public static String getName(String nameKey) {
      return ResourceUtil.getString("cim-names", nameKey, //$NON-NLS-1$
            CimMessageReader.class.getClassLoader());
   }
   public static String getMessage(String messageKey) {
      return ResourceUtil.getString("cim-messages", messageKey, //$NON-NLS-1$
            CimMessageReader.class.getClassLoader());
   }
   public static String getMessage(String messageKey, String... args) {
      return ResourceUtil.getString("cim-messages", messageKey, args, //$NON-NLS-1$
            CimMessageReader.class.getClassLoader());
   }
}
