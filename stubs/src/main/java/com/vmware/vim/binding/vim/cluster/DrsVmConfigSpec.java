// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.cluster;

import com.vmware.vim.binding.vim.option.ArrayUpdateSpec;

public class DrsVmConfigSpec extends ArrayUpdateSpec {
   public DrsVmConfigInfo info;
}
