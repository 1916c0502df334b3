// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.rbd;

import com.vmware.vim.binding.vmodl.DataObject;

public class PXEBinary extends DataObject {
   public String fileName;
   public String description;
}
