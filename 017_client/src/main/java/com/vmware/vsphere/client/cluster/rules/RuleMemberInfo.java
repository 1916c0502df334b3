package com.vmware.vsphere.client.cluster.rules;

import com.vmware.vise.core.model.annotation.Dto;
import com.vmware.vise.core.model.annotation.optional;

import java.util.ArrayList;

@Dto
public class RuleMemberInfo {
   /**
    * Starts with empty rules and conflicts lists.
    */
   public static RuleMemberInfo createInstance(String id) {
      RuleMemberInfo member = new RuleMemberInfo();
      member.entityId = id;
      return member;
   }

   public String entityId;

   // contains all the rules in which the member participates
   @optional
   public transient ArrayList<RuleInfoEx> rules = new ArrayList<>();

   // contains all the detected conflicts for the member
   @optional
   public ArrayList<RuleConflictInfo> conflicts = new ArrayList<>();

   /**
    * Keys follow the order of rules; each entry needs its rule set, or getRuleKey throws.
    */
   public Integer[] getRuleKeys() {
      Integer[] ruleKeys = new Integer[rules.size()];
      for (int i = 0; i < rules.size(); i++) {
         ruleKeys[i] = rules.get(i).getRuleKey();
      }

      return ruleKeys;
   }
}
