// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.impl.dataservice.tagging;

import com.vmware.vim.binding.dataservice.tagging.CategoryInfo;

/** Implementation of {@link CategoryInfo}. */
public class CategoryInfoImpl extends CategoryInfo {

   private static final long serialVersionUID = 1L;
}
