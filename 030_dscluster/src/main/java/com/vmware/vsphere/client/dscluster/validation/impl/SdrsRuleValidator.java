package com.vmware.vsphere.client.dscluster.validation.impl;

import com.vmware.vim.binding.vim.cluster.AntiAffinityRuleSpec;
import com.vmware.vim.binding.vim.cluster.RuleInfo;
import com.vmware.vim.binding.vim.option.ArrayUpdateSpec;
import com.vmware.vim.binding.vim.storageDrs.VirtualDiskAntiAffinityRuleSpec;
import com.vmware.vim.binding.vim.storageDrs.VmConfigInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.client.dscluster.util.SdrsRulesHelper;
import com.vmware.vsphere.client.storagedrs.rules.IntraVmAffinity;
import com.vmware.vsphere.client.storagedrs.rules.RuleType;
import com.vmware.vsphere.client.storagedrs.rules.SdrsIntraVmAffinityData;
import com.vmware.vsphere.client.storagedrs.rules.SdrsRuleInfo;
import com.vmware.vsphere.client.storagedrs.rules.SdrsRuleValidationResult;

import java.util.Collection;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class containing Sdrs rules related validations.
 */
public class SdrsRuleValidator {
   private static final Log _logger = LogFactory.getLog(SdrsRuleValidator.class);
   private final SdrsRulesHelper validatorHelper;

   /**
    * SdrsRuleValidator constructor specifying Validation helper.
    * @param validatorHelper
    */
   public SdrsRuleValidator(SdrsRulesHelper validatorHelper) {
      this.validatorHelper = validatorHelper;
   }

   /**
    * Method wrapping the Sdrs rule validation functionality. Validates the rule
    * name and, for enabled rules, checks for conflicts depending on the rule
    * type.
    *
    * @param ruleInfo
    */
   public SdrsRuleValidationResult validateRule(SdrsRuleInfo ruleInfo) throws Exception {
      SdrsRuleValidationResult validationResult = new SdrsRuleValidationResult();
      // Name and type are filled in first, so the result identifies the rule even when the
      // conflict checks are skipped.
      validationResult.ruleName = ruleInfo.rule.name;
      validationResult.ruleType = ruleInfo.ruleType;

      // The name check also runs for disabled rules, while only enabled rules are checked for
      // conflicts.
      validateRuleName(ruleInfo, validationResult, validatorHelper);

      if (!ruleInfo.rule.enabled) {
         return validationResult;
      }

      RuleType ruleType = getRuleType(ruleInfo);
      // Rule types other than these two get the name check only.
      if (RuleType.VIRTUAL_DISK_ANTI_AFFINITY_RULE_TYPE == ruleType) {
         // ie rule
         validateIntraVMRuleForPod(ruleInfo, validationResult, validatorHelper);
      } else if (RuleType.VM_ANTIAFFINITY_RULE_TYPE == ruleType) {
         // vm-vm rule
         validateInterVMRule(ruleInfo, validationResult, validatorHelper);
      }

      return validationResult;
   }

   /**
    * Validation method needed if VMDK affinity settings need to be set
    * explicitly. Checks for conflicts with vmdk anti affinity rules or with
    * enabled regular vm-vm rule containing this particular vm.
    *
    * @param vm
    * @param intraVmAffinity
    */
   public SdrsRuleValidationResult validateVMDKAffinityOverride(
         ManagedObjectReference vm, IntraVmAffinity intraVmAffinity)
         throws Exception {
      boolean defaultIntraVmAffinity = validatorHelper.isDefaultIntraVmAffinity();

      // Example: KeepVmdksTogether gives true. ClusterDefault follows the cluster default.
      // DoNotKeepVmdksTogether gives false whatever the default is.
      boolean vmdkAffinity =
            (intraVmAffinity == IntraVmAffinity.KeepVmdksTogether) ||
                  (intraVmAffinity == IntraVmAffinity.ClusterDefault &&
                  defaultIntraVmAffinity);

      SdrsRuleValidationResult validationResult = new SdrsRuleValidationResult();
      // Keeping vmdks together conflicts with a vmdk anti-affinity rule on the VM. Splitting them
      // conflicts with the vm-vm rules that contain it.
      if (vmdkAffinity) {
         // find an ie rule containing the vm
         RuleInfo vmdkAntiAffinityRule = getVmdkAntiAffinityRule(vm);

         if (vmdkAntiAffinityRule != null) {
            validationResult.conflictingRules.add(vmdkAntiAffinityRule);
         }
      } else {
         // find a vm-vm rule containing the vm
         Collection<RuleInfo> interVmRules = getVmAntiAffinityRules(vm);
         validationResult.conflictingRules.addAll(interVmRules);
      }

      return validationResult;
   }

   /**
    * Method performing validations for rule name
    *
    * @param ruleInfo
    */
   private void validateRuleName(SdrsRuleInfo ruleInfo, SdrsRuleValidationResult validationResult,
         SdrsRulesHelper validatorHelper) {
      List<RuleInfo> allDatastoreClusterRules = validatorHelper.getDsClusterRules();
      for (RuleInfo rule : allDatastoreClusterRules) {
         // A name clash counts only against a different rule. Editing a rule and keeping its name
         // is therefore not reported as a duplicate.
         if (rule.name.equals(ruleInfo.rule.name) && !isTheSameRule(ruleInfo, rule)) {
            validationResult.nameIsDuplicated = true;
            break;
         }
      }
   }


   /**
    * Returns whether the checked rule is the same type and has the same
    * rule key.
    *
    * @param ruleInfo
    * @param rule
    *
    * @return
    */
   private boolean isTheSameRule(SdrsRuleInfo ruleInfo, RuleInfo rule) {
      RuleInfo thisRule = ruleInfo.rule;
      // Rules of different classes are never the same, even when their keys are equal.
      if (!thisRule.getClass().equals(rule.getClass())) {
         // different rule types - consider that the checked rule is different
         return false;
      }

      // Two rules of the same class that both have a null key count as the same rule.
      if (thisRule.key == null) {
         // rule's key is null, so they are the same only if the checked rule
         // has null key as well
         return rule.key == null;
      }

      // only if both rules have the same key, will we consider them to be the
      // same
      return thisRule.key.equals(rule.key);
   }

   /**
    * Method performing the validation for ie rules
    *
    * @param ruleInfo
    */
   private void validateIntraVMRuleForPod(SdrsRuleInfo ruleInfo,
         SdrsRuleValidationResult validationResult, SdrsRulesHelper validatorHelper) {
      // Vm-vm rules containing the VM always conflict. The VM's existing vmdk rule conflicts only
      // when a rule is being added.
      validateConflictWithInterVMAntiAffinityRule(ruleInfo, validationResult, validatorHelper);
      validateConflictWithIntraVMAntiAffinityRule(ruleInfo, validationResult, validatorHelper);

      // A VM that keeps its vmdks together contradicts a vmdk anti-affinity rule on it. It is
      // reported as an override so that its setting can be changed.
      if (validatorHelper.areVmdksKeptTogether(getVm(ruleInfo))) {
         ManagedObjectReference ruleVm = getVm(ruleInfo);
         SdrsIntraVmAffinityData ruleVmData = getVmOverrideData(ruleVm);
         validationResult.conflictingVmsOverrides.add(ruleVmData);
      }
   }

   /**
    * Method performing the validation for vm-vm rules
    *
    * @param ruleInfo
    */
   private void validateInterVMRule(SdrsRuleInfo ruleInfo,
         SdrsRuleValidationResult valRes, SdrsRulesHelper validatorHelper) {
      ManagedObjectReference[] ruleVms = getRuleVms(ruleInfo);
      // Rules that are not AntiAffinityRuleSpec come back as an empty array, so they end here.
      if (ruleVms.length == 0) {
         // this rule does not contain any vms - no validation is needed nor
         // possible
         _logger.error("No target vms found for rule - "
               + ruleInfo.ruleType.toString());
         return;
      }

      _logger.debug("Cluster's default intra vm affinity rule behavior = "
            + validatorHelper.isDefaultIntraVmAffinity());

      if (validatorHelper.isVmProvisionig()) {
         ManagedObjectReference newVmRef = null;
         // if the cluster is set to do not keep vmdks together or the vm is
         // set to do not keep vmdks together add it as a conflict
         IntraVmAffinity newVmVmIntraAff =
               validatorHelper.getIntraVmAffinity(newVmRef);
         // A VM being provisioned conflicts when it splits its vmdks, either explicitly or through
         // a cluster default of not keeping them together.
         if (newVmVmIntraAff == IntraVmAffinity.DoNotKeepVmdksTogether ||
               (newVmVmIntraAff == IntraVmAffinity.ClusterDefault &&
               !validatorHelper.isDefaultIntraVmAffinity())) {
            valRes.conflictingDscDefVmAffVms.add(newVmRef);
         }
      }

      // the vm of the validated rule itself is skipped, only the other vms
      // of the rule are checked
      for (ManagedObjectReference vm : ruleVms) {
         ManagedObjectReference ruleVm = getVm(ruleInfo);
         if ((ruleVm != null) && vm.getServerGuid().equals(ruleVm.getServerGuid())) {
            continue;
         }

         // With the cluster default off, only an explicit KeepVmdksTogether avoids a conflict;
         // ClusterDefault counts as a conflict.
         if (!validatorHelper.isDefaultIntraVmAffinity()) {
            // if the cluster is set to do not keep vmdks together and the vm
            // is not set to keep vmdks together add it as a conflict
            IntraVmAffinity vmsIntraAff =
                  validatorHelper.getIntraVmAffinity(vm);
            if (vmsIntraAff != IntraVmAffinity.KeepVmdksTogether) {
               valRes.conflictingDscDefVmAffVms.add(vm);
            }
         } else {
            // if there is a mismatch with the current settings add it to the
            // conflicting vms collection
            if (!validatorHelper.areVmdksKeptTogether(vm)) {
               // add the vm to the conflicting
               valRes.conflictingVmsOverrides.add(getVmOverrideData(vm));
            }
         }

         // search for enabled vmdk anti affinity rules containing this vm
         RuleInfo vmdkAntiAffinityRule = validatorHelper
               .getVmdkAntiAffinityRule(vm);
         // Any member VM that has a vmdk anti-affinity rule makes that rule a conflict of the
         // vm-vm rule.
         if (vmdkAntiAffinityRule != null) {
            // add the vmdk rule as conflict
            valRes.conflictingRules.add(vmdkAntiAffinityRule);
         }
      }

      _logger.debug("conflictingDscDefVmAffVms count = "
            + valRes.conflictingDscDefVmAffVms.size());
   }

   /**
    * Add the vm-vm anti affinity rules containing the rule's vm as conflicts
    *
    * @param ruleInfo
    * @param validationResult
    * @param validatorHelper
    */
   private void validateConflictWithInterVMAntiAffinityRule(SdrsRuleInfo ruleInfo,
         SdrsRuleValidationResult validationResult, SdrsRulesHelper validatorHelper) {
      Collection<RuleInfo> interVmRules = validatorHelper.getVmAntiAffinityRules(getVm(ruleInfo));
      for (RuleInfo sdrsRuleInfo : interVmRules) {
         validationResult.conflictingRules.add(sdrsRuleInfo);
      }
   }

   /**
    * Add the existing vmdk anti affinity rule of the rule's vm as conflict
    * when a rule is being added
    *
    * @param ruleInfo
    * @param validationResult
    * @param validatorHelper
    */
   private void validateConflictWithIntraVMAntiAffinityRule(SdrsRuleInfo ruleInfo,
        SdrsRuleValidationResult validationResult, SdrsRulesHelper validatorHelper) {
      RuleInfo intraVmAntiAffinityRule = getVmdkAntiAffinityRule(getVm(ruleInfo));
      // Restricted to add operations, so that editing a vmdk rule does not report the VM's own
      // existing rule against itself.
      if ((intraVmAntiAffinityRule != null)
            && ArrayUpdateSpec.Operation.add.equals(ruleInfo.operation)) {
         validationResult.conflictingRules.add(intraVmAntiAffinityRule);
      }
   }

   /**
    * Return list of vms participating in the specified rule
    *
    * @param ruleInfo
    * @return
    */
   private ManagedObjectReference[] getRuleVms(SdrsRuleInfo ruleInfo) {
      if (ruleInfo.rule instanceof AntiAffinityRuleSpec) {
         return ((AntiAffinityRuleSpec) ruleInfo.rule).vm;
      }
      // An empty array instead of null keeps the length check in validateInterVMRule valid.
      return new ManagedObjectReference[0];
   }

   /**
    * Return vm participating in the specified rule
    *
    * @param ruleInfo
    * @return
    */
   private ManagedObjectReference getVm(SdrsRuleInfo ruleInfo) {
      // Only vmdk anti-affinity rules carry a single VM; for every other rule type this returns
      // null.
      if (ruleInfo.rule instanceof VirtualDiskAntiAffinityRuleSpec) {
         return ruleInfo.vm;
      }
      return null;
   }

   /**
    * Return rule type
    *
    * @param ruleInfo
    * @return
    */
   private RuleType getRuleType(SdrsRuleInfo ruleInfo) {
      return ruleInfo.ruleType;
   }

   /**
    * Returns vm override data for the specified vm
    *
    * @param vm
    * @return
    */
   private SdrsIntraVmAffinityData getVmOverrideData(ManagedObjectReference vm) {
      // A null VM gives null instead of override data.
      if (vm == null) {
         return null;
      }
      SdrsIntraVmAffinityData vmOverrideData = new SdrsIntraVmAffinityData();
      vmOverrideData.vmName = validatorHelper.getVmName(vm);
      vmOverrideData.vmSor = vm;
      vmOverrideData.intraVmAffinity = validatorHelper.getIntraVmAffinity(vm);
      return vmOverrideData;
   }

   /**
    * Return a list of vm-vm rules containing the specified vm
    *
    * @param vm
    * @return
    */
   private Collection<RuleInfo> getVmAntiAffinityRules(ManagedObjectReference vm) {
      Collection<RuleInfo> interVmRules = validatorHelper.getVmAntiAffinityRules(vm);
      return interVmRules;
   }

   /**
    * Return the ie rule containing the specified vm or null if no such exists
    *
    * @param vm
    * @return
    */
   private RuleInfo getVmdkAntiAffinityRule(ManagedObjectReference vm) {
      return validatorHelper.getVmdkAntiAffinityRule(vm);
   }

   /**
    * Return the sdrs config info of the rule's vm
    *
    * @param ruleInfo
    * @return
    */
   private VmConfigInfo getVmConfigInfo(SdrsRuleInfo ruleInfo) {
      return validatorHelper.getVmConfigInfo(ruleInfo.vm);
   }
}
