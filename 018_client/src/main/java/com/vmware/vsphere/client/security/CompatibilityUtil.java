/*
 * Finds the client plugin package, reads its comma-separated list of supported server versions
 * from the package metadata, and tests a server version against that list. Callers get the package
 * first, pass it to getSupportedServerVersions, then pass the resulting array to
 * isSupportedVersion. At each step, missing data gives null or false rather than an exception, so
 * a missing package or missing metadata ends in "not supported".
 */
package com.vmware.vsphere.client.security;

import com.vmware.vise.extensionfw.ExtensionService;
import com.vmware.vise.extensionfw.PluginPackageInfo;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.Version;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Helpers for checking server versions against the supported versions
 * listed in the client package metadata.
 */
class CompatibilityUtil {
   private static final Log _logger = LogFactory
         .getLog(CompatibilityUtil.class);

   private static final String SUPPORTED_SERVER_VERSIONS_KEY = "supportedServerVersions";
   private static final String CLIENT_PACKAGE_ID = "com.vmware.vsphere.client";
   private static final String SUPPORTED_VERSION_DELIMITER = ",";

   /**
    * Returns the first package whose id equals the client package id. An exception while listing
    * packages is logged and gives null, the same as finding no match.
    */
   static PluginPackageInfo getPluginPackageInfo(ExtensionService es) {
      try {
         for (PluginPackageInfo pkg : es.getPluginPackageInfos()) {
            if (pkg.getId().equals(CLIENT_PACKAGE_ID)) {
               return pkg;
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

      Map metadata = packageInfo.getMetadata();
      if (metadata != null
            && metadata.containsKey(SUPPORTED_SERVER_VERSIONS_KEY)) {
         String versions = (String) metadata.get(SUPPORTED_SERVER_VERSIONS_KEY);
         if (StringUtil.isNullOrEmpty(versions)) {
            return null;
         }

         // Split does not trim the pieces, so "6.0.0, 6.5.0" gives "6.0.0" and " 6.5.0", and each
         // piece reaches Version exactly as written.
         return versions.split(SUPPORTED_VERSION_DELIMITER);
      }

      return null;
   }

   static boolean isSupportedVersion(String[] supportedVersions, String version) {
      // A null list means nothing is supported, so every version is rejected.
      if (supportedVersions == null) {
         return false;
      }

      for (String supportedVersion : supportedVersions) {
         if (matchVersions(supportedVersion, version)) {
            return true;
         }
      }

      return false;
   }

   private static boolean matchVersions(String supportedVersion, String version) {
      try {
         Version sv = new Version(supportedVersion);
         Version v = new Version(version);

         // Major and minor must be equal, and the server revision may not exceed the listed one.
         // With "5.5.2" listed, 5.5.0 and 5.5.2 pass, while 5.5.3 and 6.0.0 fail.
         return sv.major == v.major && sv.minor == v.minor
               && sv.revision >= v.revision;
      } catch (Exception e) {
         // Any exception while building or comparing the versions is logged and counts as no
         // match.
         _logger.error("Error when comparing versions", e);
      }

      return false;
   }
}
