// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.cluster;

import com.vmware.vim.binding.vmodl.DynamicData;

/**
 * Monitoring settings in public fields, each with a getter and none with a setter.
 */
public class VmToolsMonitoringSettings extends DynamicData {
   public Boolean clusterSettings;
   public String vmMonitoring;
   public Integer failureInterval;
   public Integer minUpTime;
   public Integer maxFailures;
   public Integer maxFailureWindow;

   public Boolean getClusterSettings() {
      return clusterSettings;
   }

   public String getVmMonitoring() {
      return vmMonitoring;
   }

   public Integer getFailureInterval() {
      return failureInterval;
   }

   public Integer getMinUpTime() {
      return minUpTime;
   }

   public Integer getMaxFailures() {
      return maxFailures;
   }

   public Integer getMaxFailureWindow() {
      return maxFailureWindow;
   }
}
