// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.storageDrs;

import com.vmware.vim.binding.vim.option.ArrayUpdateSpec;

public class VmConfigSpec extends ArrayUpdateSpec {
   public VmConfigInfo info;

   public void setInfo(VmConfigInfo info) {
      this.info = info;
   }
}
