// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.host;

public interface BootDeviceSystem {
   public static class BootDevice {
   }
}
