// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.host;

public class DiskPartitionInfo {
   public static class BlockRange {
   }
   public static class Partition {
   }
   public static class Specification {
   }
}
