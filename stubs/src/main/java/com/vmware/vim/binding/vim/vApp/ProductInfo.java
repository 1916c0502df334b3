// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.vApp;

import com.vmware.vim.binding.vmodl.DataObject;

public class ProductInfo extends DataObject {
   public int key;
   public String name;
   public String vendor;
   public String version;
}
