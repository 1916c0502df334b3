// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.vm;

import com.vmware.vim.binding.vmodl.DynamicData;

public class ContentLibItemInfo extends DynamicData {
   public String contentLibraryItemUuid;
   public String contentLibraryItemVersion;
}
