// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.vApp;

import com.vmware.vim.binding.vim.option.ArrayUpdateSpec;

public class PropertySpec extends ArrayUpdateSpec {
   public PropertyInfo info;
}
