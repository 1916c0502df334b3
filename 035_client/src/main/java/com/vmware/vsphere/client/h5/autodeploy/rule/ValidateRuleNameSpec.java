package com.vmware.vsphere.client.h5.autodeploy.rule;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.annotation.optional;

/**
 * Specification object for validating the name of an AutoDeploy Rule.
 */
public class ValidateRuleNameSpec {

   /** GUID of the vCenter server to perform the operation.
    * Optional - if not set, the setting from the URL is used.
    */
   public String vcServerGuid;

   /** The rule name to validate. */
   public String ruleName;

   /** The rule reference is passed if validation is performed as part of an edit rule operation.
    * This is used to distinguish the rule in the edit operation from other rules with the same name.
    * The field is optional. */
   @optional
   public ManagedObjectReference ruleReference;
}
