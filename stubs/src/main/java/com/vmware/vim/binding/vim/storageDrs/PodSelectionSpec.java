// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.storageDrs;

import com.vmware.vim.binding.vim.vm.ProfileSpec;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vmodl.DynamicData;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class PodSelectionSpec extends DynamicData {
   public ManagedObjectReference storagePod;
   public VmPodConfig[] initialVmConfig;

   public static class VmPodConfig extends DynamicData {
      public ManagedObjectReference storagePod;
      public DiskLocator[] disk;
      public VmConfigInfo vmConfig;
   }

   public static class DiskLocator extends DynamicData {
      public int diskId;
      public VirtualDevice.BackingInfo diskBackingInfo;
      public ProfileSpec[] profile;
   }
}
