// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.cluster;

public class VmHostRuleInfo extends RuleInfo {
   public String vmGroupName;
   public String affineHostGroupName;
   public String antiAffineHostGroupName;
}
