// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.rbd;

import com.vmware.vim.binding.vmodl.DataObject;

public class ExtensionInfo extends DataObject {
   public String zipUrl;
   public String bootUrl;
   public String cacheSize;
   public String cacheInUse;
   public PXEBinary[] binaries;
}
