package com.vmware.vise.util.liveupdates;

import com.vmware.vise.util.PropertyUtil;
import com.vmware.vise.util.client.configuration.ConfigurationService;

/**
 * Whether the parts of the UI are updated live, from the settings
 * "live.updates.navtree.enabled" and "live.updates.lists.enabled" (off when
 * not set).
 */
public final class LiveUpdatesUtil {
   private LiveUpdatesUtil() {
   }

   public static boolean navTreeEnabled(ConfigurationService configurationService) {
      return PropertyUtil.getBooleanProperty(configurationService, "live.updates.navtree.enabled", false);
   }

   public static boolean listsEnabled(ConfigurationService configurationService) {
      return PropertyUtil.getBooleanProperty(configurationService, "live.updates.lists.enabled", false);
   }
}
