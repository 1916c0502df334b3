// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.cluster;

import com.vmware.vim.binding.vmodl.DynamicData;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class DrsVmConfigInfo extends DynamicData {
   public ManagedObjectReference key;
   public Boolean enabled;
   public DrsConfigInfo.DrsBehavior behavior;

   public ManagedObjectReference getKey() {
      return key;
   }

   public Boolean getEnabled() {
      return enabled;
   }

   public DrsConfigInfo.DrsBehavior getBehavior() {
      return behavior;
   }
}
