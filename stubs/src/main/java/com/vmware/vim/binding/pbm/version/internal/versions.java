// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.pbm.version.internal;

public class versions {
   public static final Class<?> PBM_VERSION_NEWEST = com.vmware.vim.binding.pbm.version.version11.class;
}
