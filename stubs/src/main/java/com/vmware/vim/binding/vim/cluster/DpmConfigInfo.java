// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.cluster;

import com.vmware.vim.binding.vmodl.DynamicData;

public class DpmConfigInfo extends DynamicData {
   public Boolean enabled;
   public DpmBehavior defaultDpmBehavior;
   public Integer hostPowerActionRate;

   public Boolean getEnabled() {
      return enabled;
   }

   public enum DpmBehavior {
      automated, manual;
   }
}
