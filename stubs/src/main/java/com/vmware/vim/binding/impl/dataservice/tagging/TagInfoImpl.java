// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.impl.dataservice.tagging;

import com.vmware.vim.binding.dataservice.tagging.TagInfo;

/** Implementation of {@link TagInfo}. */
public class TagInfoImpl extends TagInfo {

   private static final long serialVersionUID = 1L;
}
