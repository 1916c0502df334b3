/*
 * Looks up localized strings in the DsClusterUi bundle through this class's loader. A one-argument
 * call resolves to the fixed-arity overload, whose assert flags a key returned unchanged when
 * assertions are enabled; the parameterized overload skips that check.
 */
package com.vmware.vsphere.client.dsclusterui.util;

import com.vmware.vise.util.i18n.ResourceUtil;

public class LocalizationUtil {
   private static final String DS_CLUSTER_UI = "DsClusterUi";
   
   public static String getLocalizedString(String key) {
      String localizedString = ResourceUtil.getString(DS_CLUSTER_UI, key,
            LocalizationUtil.class.getClassLoader());
      assert !localizedString.equals(key) : "Localization key `"
            + key
            + "` could not be found in resource bundle "
            + DS_CLUSTER_UI;
   
      return localizedString;
   }

   public static String getLocalizedString(String key, String... params) {
      return ResourceUtil.getString(DS_CLUSTER_UI, key, params, LocalizationUtil.class.getClassLoader());
   }
}
