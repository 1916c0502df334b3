// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.host;

public class HardwareStatusInfo {
   public static class DpuStatusInfo {
      public static class OperationalInfo {
      }
   }
   public static class Status {
      public static class Green {
      }
      public static class Red {
      }
      public static class Yellow {
      }
   }
   public static class StorageStatusInfo {
      public static class OperationalInfo {
      }
   }
}
