// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.dvs;

public class HostMember {
   public static class ConfigSpec {
   }
   public static class HealthCheckResult {
   }
   public enum HostComponentState {
      disconnected, down, outOfSync, pending, up, warning;
   }
   public static class PnicBacking {
   }
   public static class PnicSpec {
   }
   public static class RuntimeInfo {
   }
   public static class UplinkHealthCheckResult {
   }
}
