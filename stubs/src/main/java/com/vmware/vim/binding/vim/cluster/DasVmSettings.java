// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.cluster;

import com.vmware.vim.binding.vmodl.DynamicData;

/**
 * Per-VM settings kept in public fields; the accessors read or write them directly, and the String
 * fields are not checked against the nested enums.
 */
public class DasVmSettings extends DynamicData {
   public String restartPriority;
   public Integer restartPriorityTimeout;
   public String isolationResponse;
   public VmToolsMonitoringSettings vmToolsMonitoringSettings;
   public VmComponentProtectionSettings vmComponentProtectionSettings;

   public String getRestartPriority() {
      return restartPriority;
   }

   public void setRestartPriority(String restartPriority) {
      this.restartPriority = restartPriority;
   }

   public String getIsolationResponse() {
      return isolationResponse;
   }

   public void setIsolationResponse(String isolationResponse) {
      this.isolationResponse = isolationResponse;
   }

   public VmToolsMonitoringSettings getVmToolsMonitoringSettings() {
      return vmToolsMonitoringSettings;
   }

   public void setVmToolsMonitoringSettings(VmToolsMonitoringSettings vmToolsMonitoringSettings) {
      this.vmToolsMonitoringSettings = vmToolsMonitoringSettings;
   }

   public VmComponentProtectionSettings getVmComponentProtectionSettings() {
      return vmComponentProtectionSettings;
   }

   public void setVmComponentProtectionSettings(VmComponentProtectionSettings vmComponentProtectionSettings) {
      this.vmComponentProtectionSettings = vmComponentProtectionSettings;
   }

   public enum IsolationResponse {
      clusterIsolationResponse, none, powerOff, shutdown;
   }

   public enum RestartPriority {
      clusterRestartPriority, disabled, high, highest, low, lowest, medium;
   }
}
