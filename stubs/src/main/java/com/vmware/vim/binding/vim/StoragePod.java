// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.DataObject;

public interface StoragePod extends Folder {
   Summary getSummary();
   StorageResourceManager.PodStorageDrsEntry getPodStorageDrsEntry();
   public static class Summary extends DataObject {
      public String name;
      public long capacity;
      public long freeSpace;
   }
}
