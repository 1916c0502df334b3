// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.vm.device;

import com.vmware.vim.binding.vmodl.DynamicData;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class VirtualDiskId extends DynamicData {
   public ManagedObjectReference vm;
   public int diskId;

   public int getDiskId() {
      return diskId;
   }
}
