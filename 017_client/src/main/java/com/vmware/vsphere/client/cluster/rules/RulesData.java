/*
 * Bundles wrapped rules, raw RuleInfo rules and rule members into one object. The constructor
 * stores the caller's array references as given, without copying.
 */
package com.vmware.vsphere.client.cluster.rules;

import com.vmware.vim.binding.vim.cluster.RuleInfo;
import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class RulesData {
   public RuleInfoEx[] ruleInfos;
   public RuleInfo[] rules;
   public RuleMemberInfo[] memberInfos;

   public RulesData(RuleInfoEx[] ruleInfos, RuleInfo[] rules,
         RuleMemberInfo[] memberInfos) {
      this.ruleInfos = ruleInfos;
      this.rules = rules;
      this.memberInfos = memberInfos;
   }
}
