// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim;

public interface FileManager {
   public static class FileType {
      public static class File {
      }
   }
}
