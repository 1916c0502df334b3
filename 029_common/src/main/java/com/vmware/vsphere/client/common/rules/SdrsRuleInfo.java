package com.vmware.vsphere.client.common.rules;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.cluster.RuleInfo;
import com.vmware.vim.binding.vim.option.ArrayUpdateSpec;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.data;
import com.vmware.vise.core.model.optional;

/**
 * The SdrsRuleInfo wraps a {@link RuleInfo} and adds extra information that is needed to
 * save changes made through the UI.
 *
 */
@data
public class SdrsRuleInfo extends DataObjectImpl {
   /**
    * ruleType is set from the class of rule by RulesUtil.createSdrsRuleInfo. The builders then set
    * datastoreCluster, and set vm only for per-VM disk rules. operation is left unset.
    */
   private static final long serialVersionUID = 1L;

   /** The computed rule from the original representation*/
   public RuleInfo rule;

   /**
    * The type of the rule.
    */
   public RuleType ruleType;

   /**
    * The operation applied to the rule.
    */
   @optional
   public ArrayUpdateSpec.Operation operation;

   /**
    * The reference of the datastore cluster on which the rule applies.
    */
   @optional
   public ManagedObjectReference datastoreCluster;

   /**
    * The reference to the virtual machine. This field is needed for the Intra VM Affinity rule (VirtualDiskAffinityRuleSpec).
    */
   @optional
   public ManagedObjectReference vm;
}
