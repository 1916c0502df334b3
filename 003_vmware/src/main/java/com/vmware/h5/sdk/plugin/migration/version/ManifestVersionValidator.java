package com.vmware.h5.sdk.plugin.migration.version;

/**
 * Checks a target sdk version given on the command line.
 */
public class ManifestVersionValidator {

   /**
    * @param version the version text, e.g. "1.0.0"
    * @return true if it is one of the {@link ManifestVersion}s
    */
   public static boolean validate(String version) {
      for (ManifestVersion manifestVersion : ManifestVersion.values()) {
         if (manifestVersion.getVersion().equals(version)) {
            return true;
         }
      }
      return false;
   }
}
