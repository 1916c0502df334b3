// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim;

public class ResourcePlanningManager {
   public static class DatabaseSizeEstimate {
   }
   public static class DatabaseSizeParam {
   }
   public static class PerfStatsDescription {
   }
}
