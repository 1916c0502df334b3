// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.impl.vim.ext;

import com.vmware.vim.binding.vim.ext.ManagedEntityInfo;

/** Implementation of {@link ManagedEntityInfo}. */
public class ManagedEntityInfoImpl extends ManagedEntityInfo {

   private static final long serialVersionUID = 1L;
}
