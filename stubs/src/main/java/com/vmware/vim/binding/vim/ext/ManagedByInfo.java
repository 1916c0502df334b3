// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.ext;

import com.vmware.vim.binding.vmodl.DataObject;

public class ManagedByInfo extends DataObject {
   public String extensionKey;
   public String type;
}
