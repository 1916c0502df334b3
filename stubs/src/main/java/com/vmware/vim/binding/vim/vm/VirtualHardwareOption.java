// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.vm;

import com.vmware.vim.binding.vim.option.BoolOption;
import com.vmware.vim.binding.vim.vm.device.VirtualDeviceOption;
import com.vmware.vim.binding.vmodl.DynamicData;

public class VirtualHardwareOption extends DynamicData {
   public BoolOption autoCoresPerSocket;
   public VirtualDeviceOption[] virtualDeviceOption;

   public void setVirtualDeviceOption(VirtualDeviceOption[] virtualDeviceOption) {
      this.virtualDeviceOption = virtualDeviceOption;
   }
}
