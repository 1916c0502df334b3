// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.host;

public class VmfsDatastoreExpandSpec extends VmfsDatastoreSpec {
   private static final long serialVersionUID = 1L;

   public DiskPartitionInfo.Specification partition;
   public ScsiDisk.Partition extent;
}
