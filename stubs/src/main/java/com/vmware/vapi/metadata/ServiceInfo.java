// Stands in for the maker's library: only what this project calls.
package com.vmware.vapi.metadata;

import java.util.Set;

public class ServiceInfo {
   private final String identifier;
   private final Set<StructureInfo> structures;
   private final Set<OperationInfo> operations;

   public ServiceInfo(String identifier, Set<StructureInfo> structures, Set<OperationInfo> operations) {
      this.identifier = identifier;
      this.structures = structures;
      this.operations = operations;
   }

   public String getIdentifier() {
      return identifier;
   }

   public Set<StructureInfo> getStructures() {
      return structures;
   }

   public Set<OperationInfo> getOperations() {
      return operations;
   }
}
