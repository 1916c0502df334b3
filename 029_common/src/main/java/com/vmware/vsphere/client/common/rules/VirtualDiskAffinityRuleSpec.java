package com.vmware.vsphere.client.common.rules;

import com.vmware.vim.binding.vim.cluster.RuleInfo;
import com.vmware.vise.core.model.data;

/**
 * This class is used by the UI for the Virtual Disk Affinity Rule.
 *
 */
@data
public class VirtualDiskAffinityRuleSpec extends RuleInfo {
   /**
    * Adds no fields; its class alone lets getRuleType report VIRTUAL_DISK_AFFINITY_RULE_TYPE.
    */
   private static final long serialVersionUID = 1L;
}
