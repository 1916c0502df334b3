/*
 * Helpers that find the client's own plugin package among the registered ones, read the
 * comma-separated list of supported server versions from its metadata, and test a server version
 * string against that list. getPluginPackageInfo supplies the package that
 * getSupportedServerVersions reads, and isSupportedVersion checks the resulting array. A missing
 * package, key or value becomes null, which isSupportedVersion treats as unsupported.
 */
package com.vmware.vsphere.client.security;

import com.vmware.vise.extensionfw.ExtensionService;
import com.vmware.vise.extensionfw.PluginPackageInfo;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.Version;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class CompatibilityUtil {
   private static final Log _logger = LogFactory.getLog(CompatibilityUtil.class);
   private static final String SUPPORTED_SERVER_VERSIONS_KEY =
                                                           "supportedServerVersions";
   private static final String CLIENT_PACKAGE_ID = "com.vmware.vsphere.client";
   private static final String SUPPORTED_VERSION_DELIMITER = ",";
   
   static PluginPackageInfo getPluginPackageInfo(ExtensionService es) {
      try {
         // find the client's own plugin package among the registered ones
         PluginPackageInfo[] pluginPackages = es.getPluginPackageInfos();
         // If any package has a null id, the equals call throws inside the try, so the error is
         // logged and null is returned.
         for (PluginPackageInfo pp : pluginPackages) {
            String id = pp.getId();
            if (id.equals(CLIENT_PACKAGE_ID)) {
               return pp;
            }
         }
      } catch (Exception e) {
         _logger.error("Error when fetching plugin packages", e);
      }
      return null;
   }
   
   static String[] getSupportedServerVersions(PluginPackageInfo packageInfo) {
      if (packageInfo == null) {
         return null;
      }
      Map<String, Object> metadata = packageInfo.getMetadata();
      if (metadata != null && metadata.containsKey(
            SUPPORTED_SERVER_VERSIONS_KEY)) {
         // The metadata value must be a String, or this cast throws out of the method.
         String value = (String) metadata.get(SUPPORTED_SERVER_VERSIONS_KEY);
         if (StringUtil.isNullOrEmpty(value)) {
            return null;
         }
         // Spaces are not trimmed, so "6.0,6.5" gives ["6.0", "6.5"] but "6.0, 6.5" gives a second
         // entry of " 6.5".
         return value.split(SUPPORTED_VERSION_DELIMITER);
      }
      return null;
   }
   
   static boolean isSupportedVersion(String[] supportedVersions,
                              String serverVersion) {
      if (supportedVersions == null) {
         return false;
      }
      // Returns true on the first entry that matches; an empty array returns false.
      for (String version : supportedVersions) {
         if (matchVersions(version, serverVersion)) {
            return true;
         }
      }
      return false;
   }
   
   private static boolean matchVersions(String supportedVersion, String 
                                                                  version) {
      try {
         Version v1 = new Version(supportedVersion);
         Version v2 = new Version(version);
         // Major and minor must be equal and the supported revision must be at least the server's.
         // For example, a supported revision of 2 accepts server revisions 0 to 2 with the same
         // major and minor, and rejects revision 3.
         if (v1.major != v2.major || v1.minor != v2.minor ||
                     v1.revision < v2.revision) {
            return false;
         }
         return true;
      } catch (Exception e) {
         _logger.error("Error when comparing versions", e);
         return false;
      }
   }
}
