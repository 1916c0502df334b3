// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.vm;

import com.vmware.vim.binding.vmodl.DynamicData;

public class Capability extends DynamicData {
   public Boolean perVmEvcSupported;
}
