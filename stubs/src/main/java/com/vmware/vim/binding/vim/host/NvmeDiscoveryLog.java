// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.host;

public class NvmeDiscoveryLog {
   public static class Entry {
   }
   public enum SubsystemType {
      nvm;
   }
}
