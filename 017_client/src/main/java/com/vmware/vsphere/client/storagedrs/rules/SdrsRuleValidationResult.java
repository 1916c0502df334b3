package com.vmware.vsphere.client.storagedrs.rules;

import com.vmware.vim.binding.vim.cluster.RuleInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.annotation.optional;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents the validation result of {@link RuleCreateSpec} or {@link RuleEditSpec}.
 * 
 */
public class SdrsRuleValidationResult {

   public List<RuleInfo> conflictingRules;
   public List<SdrsIntraVmAffinityData> conflictingVmsOverrides;
   public List<ManagedObjectReference> conflictingDscDefVmAffVms;
   @optional
   public String ruleName;
   public RuleType ruleType;
   /**
    * if true the specified name is duplicated with another rule in the cluster
    * and no other validation results are set
    */
   public boolean nameIsDuplicated;

   /**
    * The three lists start empty, never null, so callers can add or iterate at once. ruleName,
    * ruleType and nameIsDuplicated keep their defaults until filled.
    */
   public SdrsRuleValidationResult() {
      conflictingRules = new ArrayList<RuleInfo>();
      conflictingVmsOverrides = new ArrayList<SdrsIntraVmAffinityData>();
      conflictingDscDefVmAffVms = new ArrayList<ManagedObjectReference>();
   }
}
