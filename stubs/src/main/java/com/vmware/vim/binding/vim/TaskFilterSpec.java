// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim;

public class TaskFilterSpec {
   public static class ByEntity {
   }
   public static class ByUsername {
   }
   public enum RecursionOption {
      all;
   }
}
