/*
 * Describes a conflict between two rules as a conflict type, the two RuleInfoEx entries and the
 * affected members. createInstance sets only the type, so the three getters throw
 * NullPointerException until rule1, rule2 and members are assigned.
 */
package com.vmware.vsphere.client.cluster.rules;

import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class RuleConflictInfo {
   public static enum ConflictType {
      AFFINITY_AFFINITY, AFFINITY_ANTIAFFINITY, ANTIAFFINITY_ANTIAFFINITY
   }

   public static RuleConflictInfo createInstance(ConflictType ct) {
      RuleConflictInfo conflictInfo = new RuleConflictInfo();
      conflictInfo.conflictType = ct;
      return conflictInfo;
   }

   public RuleConflictInfo.ConflictType conflictType;

   // contains 2 rules with the same VMs
   public transient RuleInfoEx rule1;
   public transient RuleInfoEx rule2;

   public transient RuleMemberInfo[] members;

   public Integer getRule1Key() {
      return rule1.getRuleKey();
   }

   public Integer getRule2Key() {
      return rule2.getRuleKey();
   }

   /**
    * The output keeps the order of the members array, with one id per member.
    */
   public String[] getMemberIds() {
      String[] memberIds = new String[members.length];
      for (int i = 0; i < members.length; i++) {
         memberIds[i] = members[i].entityId;
      }

      return memberIds;
   }
}
