// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.cluster;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class VmGroup extends GroupInfo {
   public ManagedObjectReference[] vm;

   public ManagedObjectReference[] getVm() {
      return vm;
   }
}
