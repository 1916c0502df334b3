// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.vm;

public class FileLayoutEx {
   public static class DiskLayout {
   }
   public static class DiskUnit {
   }
   public static class FileInfo {
   }
   public static class SnapshotLayout {
   }
}
