// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.vsan.host;

import com.vmware.vim.binding.vim.host.ScsiDisk;
import com.vmware.vim.binding.vmodl.DataObject;

public class DiskMapInfo extends DataObject {
   public DiskMapping mapping;
   public static class DiskMapping extends DataObject {
      public ScsiDisk ssd;
      public ScsiDisk[] nonSsd;
   }
}
