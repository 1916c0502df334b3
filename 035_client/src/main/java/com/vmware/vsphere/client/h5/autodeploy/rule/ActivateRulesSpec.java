package com.vmware.vsphere.client.h5.autodeploy.rule;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Specification object for activating Rules.
 */
public class ActivateRulesSpec {
   /**
    * Rules to activate; the hosts listed below are remediated against exactly these rules.
    */
   public ManagedObjectReference[] rulesToActivate;

   /* If such list is provided, then all of them are remediated against the specified rules. 
    * Hosts that are not specified explicitly are also remediated against the specified rules, 
    * but if their remediation is successful, they are not made compliant.
    * Hosts that are specified explicitly and that have had successful remediation are also made compliant.
    * Hosts that have been successfully remediated and have no rules to be compliant to are also made compliant. */
   public ManagedObjectReference[] hostsToRemediate;
}
