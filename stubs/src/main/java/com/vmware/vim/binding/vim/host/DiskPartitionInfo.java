// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.host;

import com.vmware.vim.binding.vmodl.DataObject;

public class DiskPartitionInfo extends DataObject {
   private static final long serialVersionUID = 1L;

   public DiskPartitionInfo.Layout layout;
   public DiskPartitionInfo.Specification spec;

   public static class BlockRange extends DataObject {
      private static final long serialVersionUID = 1L;

      public Integer partition;
      public String type;
      public DiskDimensions.Lba start;
      public DiskDimensions.Lba end;
   }

   public static class Layout extends DataObject {
      private static final long serialVersionUID = 1L;

      public DiskDimensions.Lba total;
      public DiskPartitionInfo.BlockRange[] partition;
   }

   public static class Partition extends DataObject {
      private static final long serialVersionUID = 1L;

      public int partition;
      public boolean logical;
   }

   public static class Specification extends DataObject {
      private static final long serialVersionUID = 1L;

      public String partitionFormat;
      public DiskPartitionInfo.Partition[] partition;
   }
}
