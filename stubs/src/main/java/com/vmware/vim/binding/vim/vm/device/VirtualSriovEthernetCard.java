// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.vm.device;

import com.vmware.vim.binding.vim.host.PciDevice;

public class VirtualSriovEthernetCard extends VirtualEthernetCard {
   public Boolean allowGuestOSMtuChange;
   public SriovBackingInfo sriovBacking;

   public static class SriovBackingInfo extends VirtualDevice.BackingInfo {
      public VirtualPCIPassthrough.DeviceBackingInfo physicalFunctionBacking;
      public PciDevice virtualFunctionBacking;
   }
}
