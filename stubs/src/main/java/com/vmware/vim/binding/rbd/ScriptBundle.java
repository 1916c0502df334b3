// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.rbd;

public interface ScriptBundle {
   public static class ScriptBundleConfig {
   }
   public static class ScriptBundleMetadata {
   }
}
