// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.host;

import com.vmware.vim.binding.vmodl.DataObject;

public class FileSystemMountInfo extends DataObject {
   private static final long serialVersionUID = 1L;

   public MountInfo mountInfo;
   public FileSystemVolume volume;
   public String vStorageSupport;

   public FileSystemVolume getVolume() {
      return volume;
   }

   public enum VStorageSupportStatus {
      vStorageSupported, vStorageUnknown, vStorageUnsupported;
   }
}
