// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.cluster;

public class DasVmSettings {
   public enum IsolationResponse {
      clusterIsolationResponse, none, powerOff, shutdown, equals;
   }
   public enum RestartPriority {
      clusterRestartPriority, disabled, high, highest, low, lowest, medium;
   }
}
