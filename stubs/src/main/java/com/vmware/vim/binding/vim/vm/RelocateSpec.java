// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.vm;

import com.vmware.vim.binding.vim.ServiceLocator;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vim.vm.device.VirtualDeviceSpec;
import com.vmware.vim.binding.vmodl.DynamicData;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Holds only some relocation properties; the library type has more, such as the disk move type.
 */
public class RelocateSpec extends DynamicData {
   public ServiceLocator service;
   public ManagedObjectReference folder;
   public ManagedObjectReference datastore;
   public ManagedObjectReference pool;
   public ManagedObjectReference host;
   public DiskLocator[] disk;
   public VirtualDeviceSpec[] deviceChange;
   public ProfileSpec[] profile;

   public ProfileSpec[] getProfile() {
      return profile;
   }

   public static class DiskLocator extends DynamicData {
      public int diskId;
      public ManagedObjectReference datastore;
      public VirtualDevice.BackingInfo diskBackingInfo;
      public ProfileSpec[] profile;

      public ProfileSpec[] getProfile() {
         return profile;
      }
   }
}
