// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.host;

import com.vmware.vim.binding.vmodl.DataObject;

public class FileSystemVolume extends DataObject {
   private static final long serialVersionUID = 1L;

   public String type;
   public String name;
   public long capacity;

   public String getType() {
      return type;
   }

   public enum FileSystemType {
      NFS, NFS41, PMEM, VMFS, VVOL;
   }
}
