// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.sca;

import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class ServiceInstanceContent extends DataObject {
   public ManagedObjectReference configManager;
   public ManagedObjectReference controlManager;
   public ManagedObjectReference getConfigManager() {
      return configManager;
   }
}
