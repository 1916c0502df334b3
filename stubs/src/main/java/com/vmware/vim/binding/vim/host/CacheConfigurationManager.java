// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.host;

public class CacheConfigurationManager {
   public static class CacheConfigurationInfo {
   }
   public static class CacheConfigurationSpec {
   }
}
