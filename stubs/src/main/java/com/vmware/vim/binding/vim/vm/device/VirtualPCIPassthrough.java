// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.vm.device;

public class VirtualPCIPassthrough extends VirtualDevice {
   public static class DeviceBackingInfo extends VirtualDevice.DeviceBackingInfo {
      public String id;
      public String deviceId;
   }
}
