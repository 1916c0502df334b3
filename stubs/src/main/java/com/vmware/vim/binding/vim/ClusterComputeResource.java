// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim;

public interface ClusterComputeResource {
   public enum ClusterType {
      autonomousCluster;
   }
   public static class FtCompatibilityResult {
   }
   public static class FtCompatibleDatastoresResult {
   }
   public static class FtCompatibleHostResult {
   }
   public static class FtConfigSpecVerificationResult {
   }
   public static class HCIConfigInfo {
   }
   public enum HCIWorkflowState {
      done, in_progress;
   }
   public static class Summary {
   }
   public enum VcsHealthStatus {
      nonhealthy;
   }
}
