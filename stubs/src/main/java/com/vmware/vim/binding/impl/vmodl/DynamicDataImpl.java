// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.impl.vmodl;

import com.vmware.vim.binding.vmodl.DynamicData;

/**
 * Implementation of {@link DynamicData}.
 */
public class DynamicDataImpl extends DynamicData {

   private static final long serialVersionUID = 1L;
}
