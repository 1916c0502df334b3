// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim;

public interface IoFilterManager {
   public static class ClusterIoFilterInfo {
   }
   public static class HostIoFilterInfo {
   }
   public static class IoFilterInfo {
   }
   public static class QueryIssueResult {
      public static class HostIssue {
      }
   }
}
