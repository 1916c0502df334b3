package com.vmware.vsphere.client.dscluster;

import com.vmware.vsphere.client.storagedrs.rules.SdrsRuleInfo;

/**
 * Describes an operation to perform with an SDRS rule.
 */
public class SdrsRuleSpec {

   /**
    * SDRS rule to operate on.
    */
   public SdrsRuleInfo ruleInfo;

   /**
    * Operation to perform with the SDRS rule. One of:
    * - create - create new SDRS rule.
    * - apply - apply a change over existing SDRS rule.
    * - remove - remove an existing SDRS rule.
    */
   public SdrsRuleSpecOperation operation;
   
   /**
    * Describes which operation to perform with the SDRS rule. 
    */   
   public enum SdrsRuleSpecOperation {
      /**
       * Create a new SDRS rule.
       */
      create,
      /**
       * Apply a change to existing SDRS rule.
       */
      apply,
      /**
       * Remove a SDRS rule from the cluster.
       */
      remove
   }
}
