// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.host;

import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public interface DatastoreBrowser extends ManagedObject {
   ManagedObjectReference[] getDatastore();

   public static class SearchResults extends DataObject {
      private static final long serialVersionUID = 1L;

      public String folderPath;
   }
}
