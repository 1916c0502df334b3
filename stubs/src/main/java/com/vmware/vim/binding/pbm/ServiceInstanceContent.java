// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.pbm;

import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class ServiceInstanceContent extends DataObject {
   public ManagedObjectReference profileManager;
   public ManagedObjectReference placementSolver;
   public ManagedObjectReference complianceManager;
   public ManagedObjectReference replicationManager;
   public ManagedObjectReference getPlacementSolver() {
      return placementSolver;
   }
}
