// Stands in for the maker's library: only what this project calls.
package com.vmware.vapi.metadata;

import java.util.Set;

public class PackageInfo {
   private final Set<StructureInfo> structures;
   private final Set<ServiceInfo> services;

   public PackageInfo(Set<StructureInfo> structures, Set<ServiceInfo> services) {
      this.structures = structures;
      this.services = services;
   }

   public Set<StructureInfo> getStructures() {
      return structures;
   }

   public Set<ServiceInfo> getServices() {
      return services;
   }
}
