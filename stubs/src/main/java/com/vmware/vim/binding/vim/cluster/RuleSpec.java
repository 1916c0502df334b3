// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.cluster;

import com.vmware.vim.binding.vim.option.ArrayUpdateSpec;

public class RuleSpec extends ArrayUpdateSpec {
   public RuleInfo info;

   public void setInfo(RuleInfo info) {
      this.info = info;
   }
}
