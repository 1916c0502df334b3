// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.host;

import com.vmware.vim.binding.vmodl.DataObject;

public class DiskDimensions extends DataObject {
   private static final long serialVersionUID = 1L;

   public static class Lba extends DataObject {
      private static final long serialVersionUID = 1L;

      public long blockSize;
      public long block;
   }
}
