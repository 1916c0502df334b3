// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.DataObject;

public class Capability extends DataObject {
   public EVCMode[] supportedEVCMode;
   public FeatureEVCMode[] supportedEVCGraphicsMode;
   public Boolean hciWorkflowSupported;
   public Boolean lifecycleManagementSupported;
   public Boolean hostSeedingSupported;
   public Boolean configMgmtSupported;
   public Boolean ftDrsWithoutEvcSupported;
   public Boolean profileDetailsSupported;
   public Boolean spbmPolicyPermissionSupported;
   public Boolean vsanMaxSupported;
   public EVCMode[] getSupportedEVCMode() {
      return supportedEVCMode;
   }
   public FeatureEVCMode[] getSupportedEVCGraphicsMode() {
      return supportedEVCGraphicsMode;
   }
   public Boolean getHciWorkflowSupported() {
      return hciWorkflowSupported;
   }
}
