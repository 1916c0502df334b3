/*
 * Classifies raw rule objects into RuleType values and wraps them in SdrsRuleInfo.
 * createSdrsRuleInfo stores the rule together with the type from getRuleType; callers such as
 * SdrsRulesBuilder then fill in the cluster and VM fields.
 */
package com.vmware.vsphere.client.common.util;

import com.vmware.vim.binding.vim.cluster.AffinityRuleSpec;
import com.vmware.vim.binding.vim.cluster.AntiAffinityRuleSpec;
import com.vmware.vim.binding.vim.cluster.RuleInfo;
import com.vmware.vim.binding.vim.cluster.VmHostRuleInfo;
import com.vmware.vim.binding.vim.storageDrs.VirtualDiskAntiAffinityRuleSpec;
import com.vmware.vsphere.client.common.rules.RuleType;
import com.vmware.vsphere.client.common.rules.SdrsRuleInfo;
import com.vmware.vsphere.client.common.rules.VirtualDiskAffinityRuleSpec;

/**
 * Provides helper methods which operate with VI rules.
 *
 */
public abstract class RulesUtil {

   /**
    * A null rule gives a wrapper with a null rule and UNKNOWN_RULE_TYPE.
    */
   public static SdrsRuleInfo createSdrsRuleInfo(RuleInfo rule) {
      SdrsRuleInfo ruleInfoEx = new SdrsRuleInfo();
      ruleInfoEx.rule = rule;
      ruleInfoEx.ruleType = getRuleType(rule);
      return ruleInfoEx;
   }

   /**
    * Checks run in order and the first instanceof match wins; null or any unlisted class stays
    * UNKNOWN_RULE_TYPE. For example the VirtualDiskAffinityRuleSpec built by SdrsRulesBuilder
    * extends only RuleInfo, so it fails the first three checks and gets
    * VIRTUAL_DISK_AFFINITY_RULE_TYPE.
    */
   public static RuleType getRuleType(RuleInfo ruleInfo) {
      RuleType ruleType = RuleType.UNKNOWN_RULE_TYPE;
      if (ruleInfo instanceof AffinityRuleSpec) {
         ruleType = RuleType.VM_AFFINITY_RULE_TYPE;
      } else if (ruleInfo instanceof AntiAffinityRuleSpec) {
         ruleType = RuleType.VM_ANTIAFFINITY_RULE_TYPE;
      } else if (ruleInfo instanceof VmHostRuleInfo) {
         ruleType = RuleType.VM_HOST_GROUP_RULE_TYPE;
      } else if (ruleInfo instanceof VirtualDiskAffinityRuleSpec) {
         ruleType = RuleType.VIRTUAL_DISK_AFFINITY_RULE_TYPE;
      } else if (ruleInfo instanceof VirtualDiskAntiAffinityRuleSpec) {
         ruleType = RuleType.VIRTUAL_DISK_ANTI_AFFINITY_RULE_TYPE;
      }
      return ruleType;
   }

}
