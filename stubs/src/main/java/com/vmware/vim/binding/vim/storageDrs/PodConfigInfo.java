// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.storageDrs;

import com.vmware.vim.binding.vim.cluster.RuleInfo;
import com.vmware.vim.binding.vim.option.OptionValue;
import com.vmware.vim.binding.vmodl.DynamicData;

public class PodConfigInfo extends DynamicData {
   public boolean enabled;
   public boolean ioLoadBalanceEnabled;
   public String defaultVmBehavior;
   public Integer loadBalanceInterval;
   public Boolean defaultIntraVmAffinity;
   public SpaceLoadBalanceConfig spaceLoadBalanceConfig;
   public IoLoadBalanceConfig ioLoadBalanceConfig;
   public AutomationConfig automationOverrides;
   public RuleInfo[] rule;
   public OptionValue[] option;

   public enum Behavior {
      automated, manual;
   }
}
