// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class InternalServiceInstanceContent extends DataObject {
   public ManagedObjectReference vasaManager;
   public ManagedObjectReference resourcePlanningManager;
   public ManagedObjectReference proxyService;
   public ManagedObjectReference nfcService;
   public ManagedObjectReference getNfcService() {
      return nfcService;
   }
}
