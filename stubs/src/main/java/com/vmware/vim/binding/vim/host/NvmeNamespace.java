// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.host;

import com.vmware.vim.binding.vmodl.DataObject;

public class NvmeNamespace extends DataObject {
   private static final long serialVersionUID = 1L;

   public String name;
   public int blockSize;
   public long capacityInBlocks;

   public String getName() {
      return name;
   }

   public int getBlockSize() {
      return blockSize;
   }

   public long getCapacityInBlocks() {
      return capacityInBlocks;
   }
}
