// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.cluster;

import com.vmware.vim.binding.vmodl.DynamicData;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class DpmHostConfigInfo extends DynamicData {
   public ManagedObjectReference key;
   public Boolean enabled;

   public ManagedObjectReference getKey() {
      return key;
   }

   public Boolean getEnabled() {
      return enabled;
   }
}
