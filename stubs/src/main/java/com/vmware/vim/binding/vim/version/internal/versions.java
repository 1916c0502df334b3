// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.version.internal;

public class versions {
   public static final Class<?> VIM_VERSION_NEWEST = com.vmware.vim.binding.vim.version.version10.class;
}
