package com.vmware.vsphere.client.storagedrs.rules;

import com.vmware.vim.binding.vim.storageDrs.VmConfigInfo;

/**
 * Used to describe the spec for the validation of a put rule (either for {@link RuleCreateSpec} or {@link RuleEditSpec}).
 * 
 */
public class SdrsRuleValidationSpec {

   public RuleType targetRuleType;
   /**
    * The rule under validation. Its type is given again separately in targetRuleType.
    */
   public SdrsRuleInfo ruleInfo;
   public VmConfigInfo vmConfig; 

   /*
    * Pending VM anti-affinity rules which are not applied to the
    * datastore cluster yet.
    */
   public SdrsRuleInfo[] notPersistedVmAntiAffinityRuleInfos;
}
