// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.cluster;

public class InfraUpdateHaConfigInfo {
   public static class BehaviorType {
      public static class Automated {
      }
      public static class Manual {
      }
   }
   public static class RemediationType {
      public static class MaintenanceMode {
      }
      public static class QuarantineMode {
      }
   }
}
