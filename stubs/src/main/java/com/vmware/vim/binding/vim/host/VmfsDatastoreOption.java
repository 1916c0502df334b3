// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.host;

import com.vmware.vim.binding.vmodl.DataObject;

/**
 * Info has two subclasses, holding one block range or an array of them.
 */
public class VmfsDatastoreOption extends DataObject {
   private static final long serialVersionUID = 1L;

   public VmfsDatastoreOption.Info info;
   public VmfsDatastoreSpec spec;

   public static class Info extends DataObject {
      private static final long serialVersionUID = 1L;

      public Boolean partitionFormatChange;
      public DiskPartitionInfo.Layout layout;
   }

   public static class MultipleExtentInfo extends VmfsDatastoreOption.Info {
      private static final long serialVersionUID = 1L;

      public DiskPartitionInfo.BlockRange[] vmfsExtent;
   }

   public static class SingleExtentInfo extends VmfsDatastoreOption.Info {
      private static final long serialVersionUID = 1L;

      public DiskPartitionInfo.BlockRange vmfsExtent;
   }
}
