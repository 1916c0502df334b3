// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.sca.control;

public class ServiceState {
   public static class ControlStatus {
      public static class RUNNING {
      }
      public static class STOPPED {
      }
      public static class STOPPED_ABNORMAL {
      }
   }
   public static class HealthStatus {
      public static class GREEN {
      }
      public static class HEALTH_UNKNOWN {
      }
      public static class RED {
      }
      public static class YELLOW {
      }
   }
}
