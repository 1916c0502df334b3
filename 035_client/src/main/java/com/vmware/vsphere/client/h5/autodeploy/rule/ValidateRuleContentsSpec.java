package com.vmware.vsphere.client.h5.autodeploy.rule;

import com.vmware.vim.binding.rbd.Rule;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.annotation.optional;

/**
 * Specification object for validating the contents of an AutoDeploy Rule.
 */
public class ValidateRuleContentsSpec {
   /** GUID of the vCenter server to perform the operation.
    * Optional - if not set, the setting from the URL is used.
    */
   public String vcServerGuid;

   /**
    * The pattern list to validate. Optional.
    */
   @optional
   public Rule.Pattern[] patternList;

   /**
    * The list of items to which the rule applies.
    */
   public ManagedObjectReference[] itemList;
}
