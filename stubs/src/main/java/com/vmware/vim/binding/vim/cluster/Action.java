// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.cluster;

import com.vmware.vim.binding.vmodl.DynamicData;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class Action extends DynamicData {
   public ManagedObjectReference target;

   public ManagedObjectReference getTarget() {
      return target;
   }
}
