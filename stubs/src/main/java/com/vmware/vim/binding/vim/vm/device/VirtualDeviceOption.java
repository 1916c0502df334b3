// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.vm.device;

import com.vmware.vim.binding.vmodl.DynamicData;

public class VirtualDeviceOption extends DynamicData {
   public boolean deprecated;
   public BackingOption[] backingOption;

   public static class BackingOption extends DynamicData {
   }
}
