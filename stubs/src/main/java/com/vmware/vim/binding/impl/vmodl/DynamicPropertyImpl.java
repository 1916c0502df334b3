// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.impl.vmodl;

import com.vmware.vim.binding.vmodl.DynamicProperty;

/** Implementation of {@link DynamicProperty}. */
public class DynamicPropertyImpl extends DynamicProperty {

   private static final long serialVersionUID = 1L;
}
