// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.impl.vim.vm;

import com.vmware.vim.binding.vim.vm.DefinedProfileSpec;

/** Implementation of {@link DefinedProfileSpec}. */
public class DefinedProfileSpecImpl extends DefinedProfileSpec {

   private static final long serialVersionUID = 1L;
}
