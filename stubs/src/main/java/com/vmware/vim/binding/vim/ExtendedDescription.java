// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.KeyAnyValue;

public class ExtendedDescription extends Description {
   public String messageCatalogKeyPrefix;
   public KeyAnyValue[] messageArg;
}
