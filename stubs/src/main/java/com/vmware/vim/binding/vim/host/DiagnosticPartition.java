// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.host;

import com.vmware.vim.binding.vmodl.DataObject;

public class DiagnosticPartition extends DataObject {
   private static final long serialVersionUID = 1L;

   public String storageType;
   public String diagnosticType;
   public int slots;
   public ScsiDisk.Partition id;

   public static class CreateDescription extends DataObject {
      private static final long serialVersionUID = 1L;

      public DiagnosticPartition.CreateSpec spec;
   }

   public static class CreateOption extends DataObject {
      private static final long serialVersionUID = 1L;

      public ScsiDisk disk;
   }

   public static class CreateSpec extends DataObject {
      private static final long serialVersionUID = 1L;

      public String storageType;
      public String diagnosticType;
      public ScsiDisk.Partition id;
      public DiskPartitionInfo.Specification partition;
      public Boolean active;
   }
}
