// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.storageDrs;

import com.vmware.vim.binding.vim.cluster.Action;
import com.vmware.vim.binding.vim.vm.RelocateSpec;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class StoragePlacementAction extends Action {
   public ManagedObjectReference vm;
   public RelocateSpec relocateSpec;
   public ManagedObjectReference destination;
}
