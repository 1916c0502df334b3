// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim;

public interface ComputeResource {
   public static class ConfigInfo {
   }
   public static class ConfigSpec {
   }
}
