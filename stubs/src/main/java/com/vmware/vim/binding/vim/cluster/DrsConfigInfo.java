// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.cluster;

import com.vmware.vim.binding.vim.option.OptionValue;
import com.vmware.vim.binding.vmodl.DynamicData;

/**
 * Public configuration fields; only enabled has a getter.
 */
public class DrsConfigInfo extends DynamicData {
   public Boolean enabled;
   public Boolean enableVmBehaviorOverrides;
   public DrsBehavior defaultVmBehavior;
   public Integer vmotionRate;
   public String scaleDescendantsShares;
   public OptionValue[] option;

   public Boolean getEnabled() {
      return enabled;
   }

   public enum DrsBehavior {
      fullyAutomated, manual, partiallyAutomated;
   }
}
