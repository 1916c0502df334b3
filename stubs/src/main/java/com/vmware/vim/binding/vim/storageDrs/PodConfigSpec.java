// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.storageDrs;

import com.vmware.vim.binding.vim.cluster.RuleSpec;
import com.vmware.vim.binding.vmodl.DynamicData;

public class PodConfigSpec extends DynamicData {
   public Boolean enabled;
   public Boolean ioLoadBalanceEnabled;
   public String defaultVmBehavior;
   public Integer loadBalanceInterval;
   public Boolean defaultIntraVmAffinity;
   public SpaceLoadBalanceConfig spaceLoadBalanceConfig;
   public IoLoadBalanceConfig ioLoadBalanceConfig;
   public AutomationConfig automationOverrides;
   public RuleSpec[] rule;
}
