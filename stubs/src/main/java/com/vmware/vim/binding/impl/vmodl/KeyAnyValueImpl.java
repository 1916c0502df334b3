// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.impl.vmodl;

import com.vmware.vim.binding.vmodl.KeyAnyValue;

/** Implementation of {@link KeyAnyValue}. */
public class KeyAnyValueImpl extends KeyAnyValue {

   private static final long serialVersionUID = 1L;
}
