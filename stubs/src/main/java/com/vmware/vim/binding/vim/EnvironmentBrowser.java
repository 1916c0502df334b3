// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim;

public interface EnvironmentBrowser {
   public static class ConfigOptionQuerySpec {
   }
   public static class ConfigTargetQuerySpec {
   }
}
