// Stands in for the maker's library: only what this project calls.
package com.vmware.vapi.metadata;

import java.util.Set;

/** The metadata of a component: its packages and their fingerprint. */
public class ComponentInfo {
   private final String fingerprint;
   private final Set<PackageInfo> packages;

   public ComponentInfo(String fingerprint, Set<PackageInfo> packages) {
      this.fingerprint = fingerprint;
      this.packages = packages;
   }

   public String getFingerprint() {
      return fingerprint;
   }

   public Set<PackageInfo> getPackages() {
      return packages;
   }
}
