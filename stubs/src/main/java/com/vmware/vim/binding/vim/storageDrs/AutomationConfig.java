// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.storageDrs;

import com.vmware.vim.binding.vmodl.DynamicData;

public class AutomationConfig extends DynamicData {
   public String spaceLoadBalanceAutomationMode;
   public String ioLoadBalanceAutomationMode;
   public String ruleEnforcementAutomationMode;
   public String policyEnforcementAutomationMode;
   public String vmEvacuationAutomationMode;
}
