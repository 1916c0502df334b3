package com.vmware.vsphere.client.autodeploy.rule;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.data;
import com.vmware.vise.core.model.optional;

/**
 * Specification for rule name validation.
 *
 */
@data
public class ValidateRuleNameSpec extends DataObjectImpl {

   /**
    * Serial version UID
    */
   private static final long serialVersionUID = 1L;

   /**
    * vCenter server GUID
    */
   public String vcServerGuid;

   /**
    * A new name to check
    */
   public String ruleName;

   /**
    * If validating a rename operation, a non-null reference to the Rule
    * that is being renamed.
    */
   @optional
   public ManagedObjectReference ruleReference;
}
