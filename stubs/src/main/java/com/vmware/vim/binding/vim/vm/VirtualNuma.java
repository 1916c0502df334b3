// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.vm;

import com.vmware.vim.binding.vmodl.DynamicData;
import com.vmware.vim.binding.vmodl.optional;

public class VirtualNuma extends DynamicData {
   public Integer coresPerNumaNode;

   @optional
   public Integer getCoresPerNumaNode() {
      return coresPerNumaNode;
   }
}
