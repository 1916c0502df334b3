// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.vm;

import com.vmware.vim.binding.vmodl.DynamicData;

public class Summary extends DynamicData {
   public StorageSummary storage;
   public StorageSummary getStorage() {
      return storage;
   }
   public static class StorageSummary extends DynamicData {
   }
}
