package com.vmware.vsphere.client.storagedrs.rules;

import com.vmware.vim.binding.vim.cluster.RuleInfo;
import com.vmware.vim.binding.vim.option.ArrayUpdateSpec;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.annotation.optional;

/**
 * Wrapper class for representing all types of Storage DRS rules (Inter and Intra-VM).
 * 
 */
public class SdrsRuleInfo {
   /** Vim rule */
   public RuleInfo rule;
   /** Enumerated list of available put rule types */
   public RuleType ruleType;
   /** Update operation for the rule */
   @optional
   public ArrayUpdateSpec.Operation operation;
   /**
    * The builder sets this on every rule it produces.
    */
   @optional
   /** The Datastore cluster subject of this rule */
   public ManagedObjectReference datastoreCluster;
   /** The VM subject of this intra-vm rule */
   @optional
   public ManagedObjectReference vm;
   /**
    * Set only when a cluster name is passed to the builder; otherwise it keeps whatever
    * createSdrsRuleInfo gave.
    */
   @optional
   public String datastoreClusterName;
}
