// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.vm.device;

public class VirtualDevice {
   public static class BackingInfo {
   }
   public static class DeviceBackingInfo {
   }
   public static class FileBackingInfo {
   }
}
