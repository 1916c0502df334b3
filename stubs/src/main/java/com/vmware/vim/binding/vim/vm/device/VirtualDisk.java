// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.vm.device;

import com.vmware.vim.binding.vim.SharesInfo;
import com.vmware.vim.binding.vim.encryption.CryptoKeyId;
import com.vmware.vim.binding.vmodl.DynamicData;

/**
 * Disk backings here lack the library's disk mode, except LocalPMemBackingInfo, and disks lack its
 * disk object ID.
 */
public class VirtualDisk extends VirtualDevice {
   public long capacityInKB;
   public Long capacityInBytes;
   public SharesInfo shares;
   public StorageIOAllocationInfo storageIOAllocation;

   public StorageIOAllocationInfo getStorageIOAllocation() {
      return storageIOAllocation;
   }

   public static class StorageIOAllocationInfo extends DynamicData {
      public Long limit;
      public SharesInfo shares;

      public Long getLimit() {
         return limit;
      }
   }

   public static class FlatVer2BackingInfo extends VirtualDevice.FileBackingInfo {
      public String backingObjectId;
      public CryptoKeyId keyId;
   }

   public static class LocalPMemBackingInfo extends VirtualDevice.FileBackingInfo {
      public String diskMode;

      public void setDiskMode(String diskMode) {
         this.diskMode = diskMode;
      }
   }

   public static class SeSparseBackingInfo extends VirtualDevice.FileBackingInfo {
      public CryptoKeyId keyId;
   }

   public static class SparseVer2BackingInfo extends VirtualDevice.FileBackingInfo {
      public CryptoKeyId keyId;
   }
}
