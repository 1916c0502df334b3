// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.vApp;

import com.vmware.vim.binding.vmodl.DataObject;

public class VmConfigInfo extends DataObject {
   public ProductInfo[] product;
   public PropertyInfo[] property;
   public OvfSectionInfo[] ovfSection;
}
