// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.pbm;

import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.KeyAnyValue;

public class ExtendedElementDescription extends DataObject {
   public String label;
   public String summary;
   public String messageCatalogKeyPrefix;
   public KeyAnyValue[] messageArg;
}
