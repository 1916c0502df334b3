// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.vm.device;

public class VirtualDiskOption extends VirtualDeviceOption {
   public enum DiskMode {
      persistent;
   }
   public static class FlatVer2BackingOption extends VirtualDeviceOption.BackingOption {
   }
}
