package com.vmware.vsphere.client.storagedrs.rules;

import com.vmware.vim.binding.vim.cluster.RuleInfo;

/**
 * Client representation of Storage DRS Intra VM Affinity rule.
 * 
 */
public class VirtualDiskAffinityRuleSpec extends RuleInfo {
   private static final long serialVersionUID = 1L;
   /**
    * The builder always overwrites this default with the VM's non-null flag.
    */
   public Boolean keepVmdksTogether = true;
}
