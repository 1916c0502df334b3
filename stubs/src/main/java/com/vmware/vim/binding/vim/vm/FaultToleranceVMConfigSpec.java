// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.vm;

import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vmodl.DynamicData;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class FaultToleranceVMConfigSpec extends DynamicData {
   public ManagedObjectReference vmConfig;
   public FaultToleranceVMConfigSpec.FaultToleranceDiskSpec[] disks;

   public static class FaultToleranceDiskSpec extends DynamicData {
      public VirtualDevice disk;
      public ManagedObjectReference datastore;
   }
}
