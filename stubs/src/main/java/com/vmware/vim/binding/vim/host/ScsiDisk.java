// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.host;

import com.vmware.vim.binding.vmodl.DataObject;

public class ScsiDisk extends ScsiLun {
   private static final long serialVersionUID = 1L;

   /**
    * No getters or setters on these fields here, unlike the library class.
    */
   public DiskDimensions.Lba capacity;
   public String devicePath;
   public Boolean ssd;
   public Boolean localDisk;
   public String[] physicalLocation;
   public String scsiDiskType;

   public static class Partition extends DataObject {
      private static final long serialVersionUID = 1L;

      public String diskName;
      public int partition;

      public String getDiskName() {
         return diskName;
      }
   }

   public enum ScsiDiskType {
      native512, emulated512, native4k, SoftwareEmulated4k;
   }
}
