// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.vm;

import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vmodl.DynamicData;

public class VirtualHardware extends DynamicData {
   public int numCPU;
   public Integer numCoresPerSocket;
   public Boolean autoCoresPerSocket;
   public Integer simultaneousThreads;
   public int memoryMB;
   public Boolean virtualICH7MPresent;
   public Boolean virtualSMCPresent;
   public VirtualDevice[] device;

   public VirtualDevice[] getDevice() {
      return device;
   }
}
