// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.cluster;

import com.vmware.vim.binding.vim.ComputeResource;
import com.vmware.vim.binding.vmodl.DynamicData;

public class ConfigInfoEx extends ComputeResource.ConfigInfo {
   public DasConfigInfo dasConfig;
   public DasVmConfigInfo[] dasVmConfig;
   public DrsConfigInfo drsConfig;
   public DrsVmConfigInfo[] drsVmConfig;
   public DpmConfigInfo dpmConfigInfo;
   public DpmHostConfigInfo[] dpmHostConfig;
   public GroupInfo[] group;
   public InfraUpdateHaConfigInfo infraUpdateHaConfig;
   public OrchestrationInfo orchestration;
   public VmOrchestrationInfo[] vmOrchestration;
   public ProactiveDrsConfigInfo proactiveDrsConfig;
   public SystemVMsConfigInfo systemVMsConfig;
   public VsanConfigInfo vsanConfigInfo;

   public static class VsanConfigInfo extends DynamicData {
      public Boolean enabled;
      public Boolean vsanEsaEnabled;
   }
}
