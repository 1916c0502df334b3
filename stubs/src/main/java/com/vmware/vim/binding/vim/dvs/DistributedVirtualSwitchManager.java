// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.dvs;

public interface DistributedVirtualSwitchManager {
   public static class CompatibilityResult {
   }
   public static class DvsConfigTarget {
   }
   public static class DvsProductSpec {
   }
   public static class HostContainer {
   }
   public static class HostContainerFilter {
   }
   public static class HostDvsFilterSpec {
   }
   public static class HostDvsMembershipFilter {
   }
   public static class ImportResult {
   }
   public static class PhysicalNicsList {
   }
}
