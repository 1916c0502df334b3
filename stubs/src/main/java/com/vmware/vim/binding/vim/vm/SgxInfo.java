// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.vm;

import com.vmware.vim.binding.vmodl.DynamicData;
import com.vmware.vim.binding.vmodl.optional;

public class SgxInfo extends DynamicData {
   public String flcMode;
   public String lePubKeyHash;

   @optional
   public String getFlcMode() {
      return flcMode;
   }

   @optional
   public String getLePubKeyHash() {
      return lePubKeyHash;
   }
}
