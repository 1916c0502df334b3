// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.dvs;

import com.vmware.vim.binding.vim.SelectionSet;

public class DistributedVirtualSwitchSelection extends SelectionSet {
   public String dvsUuid;

   public DistributedVirtualSwitchSelection() {
   }

   public DistributedVirtualSwitchSelection(String dvsUuid) {
      this.dvsUuid = dvsUuid;
   }
}
