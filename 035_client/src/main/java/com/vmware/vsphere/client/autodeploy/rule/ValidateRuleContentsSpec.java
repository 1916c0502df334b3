package com.vmware.vsphere.client.autodeploy.rule;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.rbd.Rule;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.data;
import com.vmware.vise.core.model.optional;

/**
 * Rule details data object encapsulates information ONLY about the Rule
 * contents.
 *
 * Used to pass as a parameter in a service call
 */
@data
public class ValidateRuleContentsSpec extends DataObjectImpl {

   /**
    * Serial version UID
    */
   private static final long serialVersionUID = 1L;

   /**
    * VC server GUID
    */
   public String vcServerGuid;

   /**
    * a list of patterns to be used for validation, allowed to be null
    */
   @optional
   public Rule.Pattern[] patternList;

   /**
    * a list entities (e.g. HostProfile, PxeProfile, Cluster...) that may participate
    * as part of validation the rule contents as a whole.
    */
   public ManagedObjectReference[] itemList;

}
