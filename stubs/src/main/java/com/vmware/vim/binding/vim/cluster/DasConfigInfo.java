// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.cluster;

import com.vmware.vim.binding.vim.option.OptionValue;
import com.vmware.vim.binding.vmodl.DynamicData;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class DasConfigInfo extends DynamicData {
   public Boolean enabled;
   public String vmMonitoring;
   public String hostMonitoring;
   public Boolean admissionControlEnabled;
   public String hBDatastoreCandidatePolicy;
   public DasVmSettings defaultVmSettings;
   public String vmComponentProtecting;
   public DasAdmissionControlPolicy admissionControlPolicy;
   public ManagedObjectReference[] heartbeatDatastore;
   public OptionValue[] option;

   public OptionValue[] getOption() {
      return option;
   }

   public enum ServiceState {
      disabled, enabled;
   }

   public enum VmMonitoringState {
      vmAndAppMonitoring, vmMonitoringDisabled, vmMonitoringOnly;
   }
}
