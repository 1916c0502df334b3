// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.cluster;

import com.vmware.vim.binding.vmodl.DynamicData;

public class InfraUpdateHaConfigInfo extends DynamicData {
   public Boolean enabled;
   public String behavior;
   public String moderateRemediation;
   public String severeRemediation;
   public String[] providers;

   public enum BehaviorType {
      Automated, Manual;
   }

   public enum RemediationType {
      MaintenanceMode, QuarantineMode;
   }
}
