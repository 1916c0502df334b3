/*
 * Looks up localized strings by key in the "HostProfileService" resource bundle, loaded through
 * this class's class loader. The varargs overload also passes params for substitution into the
 * message.
 */
package com.vmware.vsphere.client.hostprofile.impl;

import com.vmware.vise.util.i18n.ResourceUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/*
 * Utility class for retrieving strings from the Resource Properties file.
 */
public class I18nUtil {

   private static final Log _logger = LogFactory.getLog(I18nUtil.class);

   private static final String RESOURCE_BUNDLE_NAME = "HostProfileService";

   public static String getLocalizedString(String key) {
      return ResourceUtil.getString(RESOURCE_BUNDLE_NAME, key, I18nUtil.class.getClassLoader());
   }

   public static String getLocalizedString(String key, String... params) {
      return ResourceUtil.getString(RESOURCE_BUNDLE_NAME, key, params, I18nUtil.class.getClassLoader());
   }
}
