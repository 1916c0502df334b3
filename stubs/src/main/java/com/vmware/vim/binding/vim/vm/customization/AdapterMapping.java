// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.vm.customization;

import com.vmware.vim.binding.vmodl.DynamicData;

public class AdapterMapping extends DynamicData {
   public String macAddress;
   public IPSettings adapter;
}
