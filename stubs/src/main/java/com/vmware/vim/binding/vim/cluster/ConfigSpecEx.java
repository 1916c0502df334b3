// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.cluster;

import com.vmware.vim.binding.vim.ComputeResource;

public class ConfigSpecEx extends ComputeResource.ConfigSpec {
   public DasConfigInfo dasConfig;
   public DrsConfigInfo drsConfig;
   public DpmConfigInfo dpmConfig;
   public InfraUpdateHaConfigInfo infraUpdateHaConfig;
   public DasVmConfigSpec[] dasVmConfigSpec;
   public DrsVmConfigSpec[] drsVmConfigSpec;
   public RuleSpec[] rulesSpec;
   public GroupSpec[] groupSpec;
   public DpmHostConfigSpec[] dpmHostConfigSpec;
   public OrchestrationInfo orchestration;
   public VmOrchestrationSpec[] vmOrchestrationSpec;
   public ProactiveDrsConfigInfo proactiveDrsConfig;

   public DasConfigInfo getDasConfig() {
      return dasConfig;
   }

   public DrsConfigInfo getDrsConfig() {
      return drsConfig;
   }

   public DpmConfigInfo getDpmConfig() {
      return dpmConfig;
   }
}
