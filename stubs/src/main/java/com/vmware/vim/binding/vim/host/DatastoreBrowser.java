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

      public DatastoreBrowser.FileInfo.Details details;
      public Boolean searchCaseInsensitive;
      public String[] matchPattern;
      public Boolean sortFoldersFirst;
   }

   public static class FileInfo extends DataObject {
      private static final long serialVersionUID = 1L;

      public String path;
      public Long fileSize;

      public static class Details extends DataObject {
         private static final long serialVersionUID = 1L;

         public boolean fileType;
         public boolean fileSize;
         public boolean modification;
         public Boolean fileOwner;
      }
   }

   public static class FolderFileInfo extends FileInfo {
      private static final long serialVersionUID = 1L;
   }

   public static class SearchResults extends DataObject {
      private static final long serialVersionUID = 1L;

      public ManagedObjectReference datastore;
      public String folderPath;
      public DatastoreBrowser.FileInfo[] file;
   }
}
