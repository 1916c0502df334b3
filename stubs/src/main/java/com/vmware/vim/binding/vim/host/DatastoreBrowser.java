// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.host;

import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public interface DatastoreBrowser extends ManagedObject {
   ManagedObjectReference[] getDatastore();
   ManagedObjectReference search(String datastorePath, SearchSpec searchSpec);
   ManagedObjectReference searchSubFolders(String datastorePath, SearchSpec searchSpec);

   public static class SearchSpec extends DataObject {
      private static final long serialVersionUID = 1L;
   }

   public static class SearchResults extends DataObject {
      private static final long serialVersionUID = 1L;

      public String folderPath;
   }
}
