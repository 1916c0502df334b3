// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.vm.device;

import com.vmware.vim.binding.vim.option.BoolOption;

public class VirtualDiskOption extends VirtualDeviceOption {
   public enum DiskMode {
      persistent;
   }

   public static class FlatVer2BackingOption extends VirtualDeviceOption.BackingOption {
      public BoolOption thinProvisioned;
   }
}
