/*
 * Builds a localized display string for the guest tools status from a running-status key and a
 * pipe-separated version and vendor string. getVersionStatus first handles the missing and
 * not-running cases, then hands off to the private helpers, which split the version and vendor
 * text, localize the version through a key ending in ".text", and wrap it with the vendor.
 */
package com.vmware.vsphere.client.vm.tools.util;

import com.vmware.vsphere.client.modules.api.util.ModulesApiUtil;

public class VmToolsUtil {

   public static final String ONLY = "Only";

   public static final String DETAILED_TOOLS_VERSION_STATUS = "detailedToolsVersionStatus";

   public static final String GUEST_TOOLS_NOT_RUNNING_NOT_INSTALLED = "guestToolsNotRunningNotInstalled";

   public static final String GUEST_TOOLS_NOT_INSTALLED = "guestToolsNotInstalled";

   public static final String GUEST_TOOLS_NOT_RUNNING = "guestToolsNotRunning";

   public static final String GUEST_TOOLS_NA = "guestToolsNA";

   /**
    * This is a regular expression for a literal pipe, because String.split takes a regex and a
    * bare pipe would split between every character.
    */
   public static final String PIPE = "\\|";

   public static final String TEXT = ".text";

   public String getVersionStatus(String runningStatus, String versionAndVendor) {
      if (isNullOrEmpty(runningStatus)) {
         return ModulesApiUtil.getString(GUEST_TOOLS_NA);
      }

      // When tools are not running and the version text is null or starts with the not-installed
      // key, a single combined message is returned.
      if (runningStatus.equals(GUEST_TOOLS_NOT_RUNNING) &&
            (versionAndVendor == null || versionAndVendor.startsWith(GUEST_TOOLS_NOT_INSTALLED))) {
           return ModulesApiUtil.getString(GUEST_TOOLS_NOT_RUNNING_NOT_INSTALLED);
      }

      String localizedDetailedToolsVersion = getLocalizedDetailedToolsVersion(versionAndVendor);
      if (isNullOrEmpty(localizedDetailedToolsVersion)) {
         // With no version detail, the message key is the running status with "Only" appended, so
         // guestToolsNotRunning becomes guestToolsNotRunningOnly.
         return ModulesApiUtil.getString(runningStatus + ONLY);
      }

      return ModulesApiUtil.getString(runningStatus, localizedDetailedToolsVersion);
   }

   private static String getLocalizedDetailedToolsVersion(String versionAndVendor) {
      if (isNullOrEmpty(versionAndVendor)) {
         return null;
      }
      String[] toolsVersionDataParts = versionAndVendor.split(PIPE);
      String version = null;
      if (toolsVersionDataParts.length > 0) {
         version = toolsVersionDataParts[0];
      }
      String vendor = null;
      if (toolsVersionDataParts.length > 1) {
         vendor = toolsVersionDataParts[1];
      }
      return localizeDetailedToolsVersionStatus(version, vendor);
   }

   private static String localizeDetailedToolsVersionStatus(String version, String vendor) {
      if (isNullOrEmpty(version)) {
         return vendor;
      }

      String localizableVersionStatusKey =  version + TEXT;
      String result = ModulesApiUtil.getString(localizableVersionStatusKey);
      // A lookup that returns the key itself counts as having no translation, so the raw version
      // text is shown instead.
      result = (localizableVersionStatusKey.equals(result)) ? version : result;

      if (!isNullOrEmpty(vendor)) {
         result = ModulesApiUtil.getString(DETAILED_TOOLS_VERSION_STATUS, vendor, result);
      }

      return result;
   }

   private static boolean isNullOrEmpty(String str) {
      return str == null || str.length() == 0;
   }
}
