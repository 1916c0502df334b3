// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim;

public interface Folder {
   public enum DesiredHostState {
      maintenance;
   }
   public static class NewHostSpec {
   }
}
