package com.vmware.vsphere.client.storagedrs.rules;

import com.vmware.vim.binding.vim.cluster.AffinityRuleSpec;
import com.vmware.vim.binding.vim.cluster.AntiAffinityRuleSpec;
import com.vmware.vim.binding.vim.cluster.RuleInfo;
import com.vmware.vim.binding.vim.cluster.VmHostRuleInfo;
import com.vmware.vim.binding.vim.storageDrs.VirtualDiskAntiAffinityRuleSpec;

/**
 * Wraps Storage DRS rules for the client.
 */
public abstract class RulesUtil {

   /**
    * Only rule and ruleType are filled; the builders set the datastore cluster and the VM.
    */
   public static SdrsRuleInfo createSdrsRuleInfo(RuleInfo rule) {
      SdrsRuleInfo ruleInfo = new SdrsRuleInfo();
      ruleInfo.rule = rule;
      ruleInfo.ruleType = getRuleType(rule);
      return ruleInfo;
   }

   /**
    * @return the type of the rule by its class; UNKNOWN_RULE_TYPE for null or another class
    */
   public static RuleType getRuleType(RuleInfo rule) {
      if (rule instanceof AffinityRuleSpec) {
         return RuleType.VM_AFFINITY_RULE_TYPE;
      } else if (rule instanceof AntiAffinityRuleSpec) {
         return RuleType.VM_ANTIAFFINITY_RULE_TYPE;
      } else if (rule instanceof VmHostRuleInfo) {
         return RuleType.VM_HOST_GROUP_RULE_TYPE;
      } else if (rule instanceof VirtualDiskAffinityRuleSpec) {
         return RuleType.VIRTUAL_DISK_AFFINITY_RULE_TYPE;
      } else if (rule instanceof VirtualDiskAntiAffinityRuleSpec) {
         return RuleType.VIRTUAL_DISK_ANTI_AFFINITY_RULE_TYPE;
      }
      return RuleType.UNKNOWN_RULE_TYPE;
   }
}
