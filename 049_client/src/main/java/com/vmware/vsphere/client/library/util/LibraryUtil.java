package com.vmware.vsphere.client.library.util;

import com.vmware.vise.util.i18n.ResourceUtil;

/**
 * Texts of the content-library service.
 */
public final class LibraryUtil {
   private static final String LIBRARY_SERVICE_STRINGS = "libraryservice";

   private LibraryUtil() {
   }

   /**
    * @return the text of the key in the "libraryservice" bundle, the key itself when it has none
    */
   public static String getLocalizedString(String key) {
      return ResourceUtil.getString(LIBRARY_SERVICE_STRINGS, key, LibraryUtil.class.getClassLoader());
   }
}
