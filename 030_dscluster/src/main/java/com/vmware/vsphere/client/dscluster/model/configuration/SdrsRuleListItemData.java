/*
 * Pairs a cluster rule and its rule type with one VM's monitor target data, for a rule list entry.
 */
package com.vmware.vsphere.client.dscluster.model.configuration;

import com.vmware.vim.binding.vim.cluster.RuleInfo;
import com.vmware.vsphere.client.drs.model.VmMonitorTargetData;
import com.vmware.vsphere.client.storagedrs.rules.RuleType;

public class SdrsRuleListItemData {
   public RuleInfo rule;
   public RuleType ruleType;
   public VmMonitorTargetData vm;
}
