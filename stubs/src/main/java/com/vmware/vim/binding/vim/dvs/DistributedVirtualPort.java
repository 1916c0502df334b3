// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.dvs;

public class DistributedVirtualPort {
   public static class ConfigInfo {
   }
   public static class ConfigSpec {
   }
   public static class FilterConfig {
   }
   public static class FilterPolicy {
   }
   public static class RuntimeInfo {
   }
   public static class Setting {
   }
   public enum State {
      success;
   }
   public static class TrafficFilterConfig {
   }
   public static class TrafficFilterConfigSpec {
   }
   public static class TrafficShapingPolicy {
   }
}
