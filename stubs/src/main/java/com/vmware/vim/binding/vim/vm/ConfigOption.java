// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.vm;

import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vmodl.DynamicData;

public class ConfigOption extends DynamicData {
   public VirtualHardwareOption hardwareOptions;
   public GuestOsDescriptor[] guestOSDescriptor;
   public int guestOSDefaultIndex;
   public VirtualDevice[] defaultDevice;

   public GuestOsDescriptor[] getGuestOSDescriptor() {
      return guestOSDescriptor;
   }

   public void setGuestOSDescriptor(GuestOsDescriptor[] guestOSDescriptor) {
      this.guestOSDescriptor = guestOSDescriptor;
   }
}
