// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.dvs;

public interface DistributedVirtualPortgroup {
   public enum BackingType {
      nsx;
   }
   public static class ConfigInfo {
   }
   public static class ConfigSpec {
   }
   public static class PortgroupPolicy {
   }
   public enum PortgroupType {
      earlyBinding, ephemeral, lateBinding;
   }
}
