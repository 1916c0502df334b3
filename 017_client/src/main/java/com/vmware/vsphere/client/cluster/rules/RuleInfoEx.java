/*
 * Wraps a cluster RuleInfo with a RuleType derived from its runtime class, plus lists of member
 * entities and conflicting rules that are filled in after creation. The getters flatten these
 * lists into plain arrays of keys and ids. Each getter delegates to getRuleKey, which reads the
 * wrapped rule and therefore needs rule to be non-null.
 */
package com.vmware.vsphere.client.cluster.rules;

import com.vmware.vim.binding.vim.cluster.AffinityRuleSpec;
import com.vmware.vim.binding.vim.cluster.AntiAffinityRuleSpec;
import com.vmware.vim.binding.vim.cluster.DependencyRuleInfo;
import com.vmware.vim.binding.vim.cluster.RuleInfo;
import com.vmware.vim.binding.vim.cluster.VmHostRuleInfo;
import com.vmware.vise.core.model.annotation.Dto;
import com.vmware.vise.core.model.annotation.optional;
import com.vmware.vsphere.client.storagedrs.rules.RuleType;

import java.util.ArrayList;

@Dto
public class RuleInfoEx {
   public transient RuleInfo rule;
   public RuleType ruleType;

   public static RuleInfoEx createFromRuleInfo(RuleInfo info) {
      RuleType rt = null;

      // The checks run in order and the first matching instanceof wins. A null info matches none
      // and is tagged UNKNOWN_RULE_TYPE, and so is any rule class outside these four.
      if (info instanceof AffinityRuleSpec) {
         rt = RuleType.VM_AFFINITY_RULE_TYPE;
      } else if (info instanceof AntiAffinityRuleSpec) {
         rt = RuleType.VM_ANTIAFFINITY_RULE_TYPE;
      } else if (info instanceof VmHostRuleInfo) {
         rt = RuleType.VM_HOST_GROUP_RULE_TYPE;
      } else if (info instanceof DependencyRuleInfo) {
         rt = RuleType.VM_DEPENDENCY_RULE_TYPE;
      } else {
         rt = RuleType.UNKNOWN_RULE_TYPE;
      }

      RuleInfoEx rule = new RuleInfoEx();
      rule.rule = info;
      rule.ruleType = rt;

      return rule;
   }

   @optional
   public transient ArrayList<RuleMemberInfo> members = new ArrayList<>();

   @optional
   public transient ArrayList<RuleInfoEx> conflictingRules = new ArrayList<>();

   public Integer getRuleKey() {
      return rule.getKey();
   }

   public String[] getMemberIds() {
      String[] memberIds = new String[members.size()];
      for (int i = 0; i < members.size(); i++) {
         memberIds[i] = members.get(i).entityId;
      }

      return memberIds;
   }

   public Integer[] getConflictingRulesKeys() {
      Integer[] conflictingRulesKeys = new Integer[conflictingRules.size()];
      for (int i = 0; i < conflictingRules.size(); i++) {
         conflictingRulesKeys[i] = conflictingRules.get(i).getRuleKey();
      }

      return conflictingRulesKeys;
   }
}
