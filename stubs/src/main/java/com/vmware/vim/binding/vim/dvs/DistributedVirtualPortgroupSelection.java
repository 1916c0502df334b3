// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.dvs;

import com.vmware.vim.binding.vim.SelectionSet;

public class DistributedVirtualPortgroupSelection extends SelectionSet {
   public String dvsUuid;
   public String[] portgroupKey;

   public DistributedVirtualPortgroupSelection() {
   }

   public DistributedVirtualPortgroupSelection(String dvsUuid, String[] portgroupKey) {
      this.dvsUuid = dvsUuid;
      this.portgroupKey = portgroupKey;
   }
}
