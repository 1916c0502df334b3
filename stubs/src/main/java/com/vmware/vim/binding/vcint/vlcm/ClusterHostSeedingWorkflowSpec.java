// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vcint.vlcm;

public class ClusterHostSeedingWorkflowSpec {
   public static class AddHostsSpec {
   }
   public static class ClusterSpec {
      public static class ManagementSpec {
      }
   }
   public static class HostsSeedSpec {
      public static class SingleHostSpec {
      }
   }
}
