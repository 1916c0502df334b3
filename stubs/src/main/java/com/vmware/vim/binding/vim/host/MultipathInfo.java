// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.host;

public class MultipathInfo {
   public static class FixedLogicalUnitPolicy {
   }
   public static class HppLogicalUnitPolicy {
   }
   public static class LogicalUnit {
   }
   public static class LogicalUnitPolicy {
   }
   public static class LogicalUnitStorageArrayTypePolicy {
   }
   public static class Path {
   }
   public enum PathState {
      active, dead, disabled;
   }
}
