package com.vmware.vsphere.client.cluster.rules.impl;

import com.vmware.vim.binding.vim.cluster.AffinityRuleSpec;
import com.vmware.vim.binding.vim.cluster.AntiAffinityRuleSpec;
import com.vmware.vim.binding.vim.cluster.RuleInfo;
import com.vmware.vim.binding.vim.cluster.RuleSpec;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.mutation.ValidationResult;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.ObjectReferenceService;
import com.vmware.vise.data.query.util.QueryUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vsphere.client.cluster.rules.RuleConflictInfo;
import com.vmware.vsphere.client.cluster.rules.RuleInfoEx;
import com.vmware.vsphere.client.cluster.rules.RuleMemberInfo;
import com.vmware.vsphere.client.cluster.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Provides base functionality for validation and conflict detection for
 * {@link RuleSpec}-s
 */
public class ClusterRuleSpecValidator {
   public static enum ValidationStatus {
      SUCCESS,
      NAME_ERROR,
      RULE_CONFLICT_ERROR;
   }

   /**
    * Map of {@link RuleMemberInfo}-s organized by the {@link ManagedObjectReference} (SUID)
    * of the member VmId
    */
   private Map<String, RuleMemberInfo> ruleMembersBySuid = new HashMap<String, RuleMemberInfo>();

   /**
    * Property path of the rules array in the cluster's extended configuration.
    */
   private static final String PROPERTY_CLUSTER_RULES =
         "configurationEx[@type='ClusterConfigInfoEx'].rule";

   /**
    * Upper bound on the rule name length enforced by checkName.
    */
   private static final int MAX_RULE_NAME_LENGTH = 80;

   private final DataService _dataService;
   private final ObjectReferenceService _objectReferenceService;

   private final ManagedObjectReference _clusterRef;
   private RuleInfo[] _existingRulesCache = null;

   private final RuleSpec _ruleSpec;

   /**
    * Creates conflict detector using the specified DataService and RuleSpec
    * @param dataService
    * @param objectReferenceService
    * @param clusterRef
    * @param ruleSpec
    * @throws IllegalArgumentException
    */
   public ClusterRuleSpecValidator(DataService dataService,
         ObjectReferenceService objectReferenceService,
         ManagedObjectReference clusterRef,
         RuleSpec ruleSpec) throws IllegalArgumentException {
      // A null rule spec is not rejected here; checkName and checkConflicts report it as a
      // validation error.
      if (dataService == null) {
         throw new IllegalArgumentException(
               Util.getLocalizedString("rules.error.dataServiceNotProvided"));
      }
      if (clusterRef == null) {
         throw new IllegalArgumentException(
               Util.getLocalizedString("rules.error.clusterRuleNotProvided"));
      }

      _dataService = dataService;
      _objectReferenceService = objectReferenceService;
      _clusterRef = clusterRef;
      _ruleSpec = ruleSpec;
   }

   /**
    * Get conflicts for all the cluster rules
    *
    * @return RuleInfoEx[]
    * @throws Exception caused by get rule property
    */
   public RuleInfoEx[] getConflictsForExistingRules() throws Exception {
      RuleInfo[] rules = getClusterRules();
      RuleInfoEx[] ruleInfoEx = getConflictsForRules(rules);
      return ruleInfoEx;
   }

   /**
    * Validates the rule described in the spec using the currently loaded rules
    * in the cluster This performs check for name uniqueness and conflicts with
    * the currently loaded rules
    *
    * @return ValidationResult describing the errors (if any)
    */
   public ValidationResult validateRuleSpec() {
      // The name is checked first, and conflicts are checked only when the name is valid, so only
      // the first error is returned.
      ValidationResult result = checkName();
      if (result.error != null) {
         return result;
      }
      result = checkConflicts();
      return result;
   }

   /**
    * Checks whether the proposed RuleSpec has valid name in relation to the
    * existing rules in the cluster
    *
    * @return ValidationResult
    */
   public ValidationResult checkName() {
      ValidationResult validationResult = new ValidationResult();

      validationResult.entity = _clusterRef;
      try {
         if (_ruleSpec == null || _ruleSpec.info == null) {
            throw new IllegalArgumentException(
                  Util.getLocalizedString("rules.error.incorrectValidationSpec"));
         }
         if (StringUtils.isEmpty(_ruleSpec.info.name)) {
            throw new IllegalArgumentException(
                  Util.getLocalizedString("rules.error.nameEmpty"));
         }
         // Names of up to 80 characters pass.
         if (_ruleSpec.info.name.length() > MAX_RULE_NAME_LENGTH) {
            throw new IllegalArgumentException(
                  Util.getLocalizedString("rules.error.nameTooLong"));
         }

         RuleInfo[] clusterRules = getClusterRules();
         for (RuleInfo rule : clusterRules) {
            if (StringUtils.equals(rule.name, _ruleSpec.info.name)
                  && !rule.key.equals(_ruleSpec.info.key)) {
               throw new IllegalArgumentException(
                     Util.getLocalizedString("rules.error.nameNotUnique"));
            }
         }
         validationResult.result = ValidationStatus.SUCCESS;
      } catch (Exception e) {
         validationResult.result = ValidationStatus.NAME_ERROR;
         validationResult.error = MixedUtil.getMethodFault(e);
      }
      return validationResult;
   }

   /**
    * Checks whether the proposed RuleSpec, when enabled, conflicts with an
    * enabled rule in the cluster
    *
    * @return ValidationResult
    */
   public ValidationResult checkConflicts() {
      ValidationResult validationResult = new ValidationResult();

      validationResult.entity = _clusterRef;
      try {
         if (_ruleSpec == null || _ruleSpec.info == null) {
            throw new IllegalArgumentException(
                  Util.getLocalizedString("rules.error.incorrectValidationSpec"));
         }
         RuleInfo[] existingRules = getClusterRules();
         if (existingRules == null) {
            validationResult.result = ValidationStatus.SUCCESS;
            return validationResult;
         }

         // Use the RuleChangeSpec to merge the current state of the cluster
         // with the ruleSpec applied to it
         RuleInfo[] rules = mergeRule(existingRules, _ruleSpec);

         // This also rebuilds the member map from the merged rules, so getRuleMemberInfo
         // afterwards describes the cluster with the spec applied.
         RuleInfoEx[] rulesConflictInfo = getConflictsForRules(rules);
         // rule of interest is the rule that is affected by the change it is
         // applied for
         Integer ruleKey = _ruleSpec.info.key;
         RuleInfoEx ruleOfInterest = null;
         for (RuleInfoEx ruleInfoEx : rulesConflictInfo) {
            // An added rule may carry no key yet, so a null key matches the first keyless rule in
            // the merged list.
            if ((ruleInfoEx.rule.key == null && ruleKey == null)
                  || ruleInfoEx.rule.key.equals(ruleKey)) {
               ruleOfInterest = ruleInfoEx;
               break;
            }
         }

         // Check whether a conflict exists
         Boolean isCurrentRuleEnabled = _ruleSpec.info.enabled;
         Boolean isConflictingRuleEnabled = false;
         if (ruleOfInterest != null) {
            for (RuleInfoEx ruleInfoEx : ruleOfInterest.conflictingRules) {
               if (ruleInfoEx.rule.enabled) {
                  isConflictingRuleEnabled = true;
                  break;
               }
            }
         }
         // A disabled spec never fails here, and only enabled conflicting rules count.
         if (isCurrentRuleEnabled && isConflictingRuleEnabled) {
            throw new IllegalArgumentException(
                  Util.getLocalizedString("rules.error.ruleConflicts"));
         }
         // No exception is thrown -> no conflicts found
         validationResult.result = ValidationStatus.SUCCESS;
      } catch (Exception e) {
         // Every failure here, including a missing spec, is reported as RULE_CONFLICT_ERROR.
         validationResult.result = ValidationStatus.RULE_CONFLICT_ERROR;
         validationResult.error = MixedUtil.getMethodFault(e);
      }
      return validationResult;
   }

   /**
    * Gets the information about the rules conflicts organized by rule member
    *
    * @return Map of RuleMemberInfo-s organized by the moref of the member
    *         <b>Note:</b> Call this method only after getConflictsForRules()
    *         has been called. Otherwise the containing map will be empty
    *         because the current class have not yet been called the conflict
    *         detection.
    */
   public Map<String, RuleMemberInfo> getRuleMemberInfo() {
      return ruleMembersBySuid;
   }

   /**
    * Fetches the rules from the current cluster
    *
    * @return RuleInfo[]
    * @throws Exception
    */
   private RuleInfo[] getClusterRules() throws Exception {
      if (_existingRulesCache == null) {
         // The rules are fetched once per validator, so every check on this instance works against
         // the cluster state as of the first fetch.
         _existingRulesCache = (RuleInfo[]) QueryUtil.getProperty(_dataService, _clusterRef,
               PROPERTY_CLUSTER_RULES);
      }
      // A null result is stored as an empty array, so callers can iterate without a null check and
      // a missing property is not queried again.
      _existingRulesCache = _existingRulesCache != null ? _existingRulesCache
            : new RuleInfo[] {};
      return _existingRulesCache;
   }

   /**
    * Merges the rule specified by the {@link RuleSpec} into the existing
    * {@link RuleInfo[]} and returns this result
    *
    * @param existingRules
    * @param ruleToApply
    * @return existingRules in the case if no ruleSpec is valid or merged
    *         existingRules + RuleSpec
    */
   private RuleInfo[] mergeRule(RuleInfo[] existingRules, RuleSpec ruleToApply) {
      if (ruleToApply == null || ruleToApply.info == null) {
         return existingRules;
      }
      RuleInfo[] rules = new RuleInfo[] {};
      switch (ruleToApply.operation) {
         case add:
            int existingRulesCount = existingRules.length;
            // With 3 existing rules the result has length 4 and the new rule sits at index 3.
            rules = new RuleInfo[existingRulesCount + 1];
            System.arraycopy(existingRules, 0, rules, 0, existingRulesCount);
            rules[existingRulesCount] = ruleToApply.info;
            break;
         case edit:
            int ruleIndex = 0;
            for (RuleInfo rule : existingRules) {
               if (rule.key.equals(ruleToApply.info.key)) {
                  break;
               }
               ruleIndex++;
            }
            // This writes into a copy of the cached array, so later calls on this instance still
            // see the stored rule.
            rules = existingRules.clone();
            rules[ruleIndex] = ruleToApply.info;
            break;
         // Any operation other than add or edit yields an empty array, so no conflicts are
         // reported for it.
         default:
            break;
      }
      return rules;
   }

   /**
    * Gets the {@link RuleInfoEx} for the specified rules
    *
    * @param rules
    * @return Conflicts for specified {@link RuleInfo[]}
    */
   public RuleInfoEx[] getConflictsForRules(RuleInfo[] rules) throws IllegalArgumentException {
      if (rules == null) {
         return new RuleInfoEx[] {};
      }
      RuleInfoEx[] returnArray = new RuleInfoEx[rules.length];

      // Populate map of rule members per all rules
      // Clear to be sure it is empty for this collection of rules
      ruleMembersBySuid.clear();
      for (int i = 0; i < rules.length; i++) {
         RuleInfoEx rule  = RuleInfoEx.createFromRuleInfo(rules[i]);

         ManagedObjectReference[] vms = getVirtualMachineMembers(rule.rule);
         if (vms != null) {
            rule.members = getRuleMembersForRule(vms, rule);
         }
         returnArray[i] = rule;
      }

      // Perform pairwise analysis of the rules for conflicts
      addRuleConflictData(returnArray);
      return returnArray;
   }

   /**
    * Gets the VirtualMachine (members) of the specified rule
    *
    * @param rule
    * @return VirtualMachine [] (SUIDs)
    */
   private ManagedObjectReference[] getVirtualMachineMembers(RuleInfo rule) {
      // Other rule types return null, so their members are left as created by RuleInfoEx.
      if (rule  instanceof AffinityRuleSpec) {
         return ((AffinityRuleSpec)rule).vm;
      }
      if (rule  instanceof AntiAffinityRuleSpec) {
         return ((AntiAffinityRuleSpec)rule).vm;
      }
      return null;
   }

   /**
    * Gets the {@link RuleMemberInfo-s} for the specified {@link ManagedObjectReference[]}
    * (array of SUIDs)
    * It creates {@link RuleMemberInfo} if a member is not present in the map
    * {@link #ruleMembersBySuid}
    * @param rule
    * @param vms
    * @return List<RuleMemberInfo>
    */
   private ArrayList<RuleMemberInfo> getRuleMembersForRule(ManagedObjectReference[] vms, RuleInfoEx rule) {
      ArrayList<RuleMemberInfo> members = new ArrayList<RuleMemberInfo>(
            vms.length);
      for (ManagedObjectReference vm : vms) {
         RuleMemberInfo member = getRuleMember(vm);
         member.rules.add(rule);
         members.add(member);
      }
      return members;
   }

   /**
    * Gets the current {@link RuleMemberInfo} from the map
    * {@link #ruleMembersBySuid} If it is not here then creates one
    * @param vm
    * @return the member for the VM
    */
   private RuleMemberInfo getRuleMember(ManagedObjectReference vm) {
      // Members are keyed by the reference's string form, so a VM shared by several rules gets one
      // entry whose rules list collects all of them.
      RuleMemberInfo member = ruleMembersBySuid.get(vm.toString());
      if (member == null) {
         member = RuleMemberInfo.createInstance(_objectReferenceService.getUid(vm));
         ruleMembersBySuid.put(vm.toString(), member);
      }
      return member;
   }

   /**
    * Performs pairwise analysis of all affinity and anti-affinity rules,
    * including the rule that a conflict exists if one VM is a member of two
    * Affinity rules
    *
    * @param rules
    */
   private void addRuleConflictData(RuleInfoEx[] rules) {
      for (int i = 0; i < rules.length; i++) {
         RuleInfoEx rule1 = rules[i];
         if ((rule1.rule instanceof AffinityRuleSpec) || (rule1.rule instanceof AntiAffinityRuleSpec)) {
            // Starting at i + 1 visits each pair once; the pair handlers record the link on both
            // rules. Rules of other types are skipped as the first of a pair and ignored as the
            // second.
            for (int j = i + 1; j < rules.length; j++) {
               addConflictDataForRulePair(rule1, rules[j]);
            }
         }
      }
   }

   /**
    * Adds conflict data for each member in both rules if needed and adds
    * conflictingRules to the RuleInfoEx-s
    *
    * @param rule1
    * @param rule2
    */
   private void addConflictDataForRulePair(RuleInfoEx rule1, RuleInfoEx rule2) {
      if (rule1.rule instanceof AffinityRuleSpec) {
         // Affinity - affinity
         if (rule2.rule instanceof AffinityRuleSpec) {
            addAffinityAffinityConflicts(rule1, rule2);
         // Affinity - anti-affinity
         } else if (rule2.rule instanceof AntiAffinityRuleSpec) {
            addAffinityAntiAffinityConflcits(rule1, rule2);
         }
      // Anti-affinity rule - affinity rule
      } else if (rule1.rule instanceof AntiAffinityRuleSpec) {
         if (rule2.rule instanceof AffinityRuleSpec) {
            // The arguments are swapped so the affinity rule is always passed first.
            addAffinityAntiAffinityConflcits(rule2, rule1);
         // Anti-affinity rule - anti-affinity rule
         } else if (rule2.rule instanceof AntiAffinityRuleSpec) {
            addAntiAffinityAntiAffinityConflicts(rule1, rule2);
         }
      }
   }

   /**
    * Add conflicts data to RuleInfoEx-s and RuleMemberInfo-s if affinity-affinity
    * conflict exists
    *
    * @param rule1
    * @param rule2
    */
   private void addAffinityAffinityConflicts(RuleInfoEx rule1, RuleInfoEx rule2) {
      boolean conflictFound = false;
      // A single shared VM is enough for a conflict. Rules {A, B} and {B, C} yield one conflict
      // entry, on B.
      for (RuleMemberInfo member : rule1.members) {
         if (containsMember(rule2, member)) {
            conflictFound = true;
            // RuleMemberInfo might contain a collection with already existing
            // affinity-affinity
            // conflict but this is not yet checked and removed
            RuleConflictInfo conflictInfo = RuleConflictInfo.createInstance(
                  RuleConflictInfo.ConflictType.AFFINITY_AFFINITY);

            // Add the rules and current member as Info
            conflictInfo.rule1 = rule1;
            conflictInfo.rule2 = rule2;
            conflictInfo.members = new RuleMemberInfo[] { member };

            member.conflicts.add(conflictInfo);
         }
      }

      if (conflictFound) {
         rule1.conflictingRules.add(rule2);
         rule2.conflictingRules.add(rule1);
      }
   }

   /**
    * Add conflicts data to {@link RuleInfoEx}-s and {@link RuleMemberInfo}-s if
    * affinity-anti-affinity conflict exists (two and more members)
    *
    * @param affinityRule
    * @param antiAffinityRule
    */
   private void addAffinityAntiAffinityConflcits(RuleInfoEx affinityRule, RuleInfoEx antiAffinityRule) {
      ArrayList<RuleMemberInfo> intersection = new ArrayList<>();
      for (RuleMemberInfo member : affinityRule.members) {
         if (containsMember(antiAffinityRule, member)) {
            intersection.add(member);
         }
      }

      // At least two shared VMs are needed, since those must be both kept together and kept apart.
      // Affinity {A, B, C} with anti-affinity {B, C} conflicts on B and C; with {C, D} it does
      // not.
      if (intersection.size() > 1) {
         // Add conflict info for affinity-anti-affinity rule
         RuleConflictInfo conflictInfo = RuleConflictInfo.createInstance(
               RuleConflictInfo.ConflictType.AFFINITY_ANTIAFFINITY);
         conflictInfo.rule1 = affinityRule;
         conflictInfo.rule2 = antiAffinityRule;
         conflictInfo.members =
               intersection.toArray(new RuleMemberInfo[intersection.size()]);

         // All shared members point to the same conflict info object.
         for (RuleMemberInfo member : intersection) {
            member.conflicts.add(conflictInfo);
         }
         affinityRule.conflictingRules.add(antiAffinityRule);
         antiAffinityRule.conflictingRules.add(affinityRule);
      }
   }

   /**
    * Adds conflicting rules if all members of one of the two
    * anti-affinity rules are also members of the other one
    *
    * @param rule1
    * @param rule2
    */
   private void addAntiAffinityAntiAffinityConflicts(RuleInfoEx rule1, RuleInfoEx rule2) {
      int intersection = 0;
      for (RuleMemberInfo member : rule1.members) {
         if (containsMember(rule2, member)) {
            intersection++;
         }
      }

      // All members of one rule participate in the other rule
      if (intersection == rule1.members.size() || intersection == rule2.members.size()) {
         // Add conflict info
         rule1.conflictingRules.add(rule2);
         rule2.conflictingRules.add(rule1);
      }
   }

   /**
    * Members are matched by entityId. A null rule, member list or member counts as not contained.
    */
   private static Boolean containsMember(RuleInfoEx ruleInfoEx, RuleMemberInfo memberInfo) {
      if (ruleInfoEx == null || ruleInfoEx.members == null || memberInfo == null) {
         return false;
      }
      for (RuleMemberInfo member : ruleInfoEx.members) {
         if (memberInfo.entityId.equals(member.entityId)) {
            return true;
         }
      }
      return false;
   }
}
