package com.vmware.vsphere.client.storagedrs.rules;

/**
 * The kinds of rule that can be configured in DRS or Storage DRS.
 */
public enum RuleType {
   /** DRS VM affinity rule */
   VM_AFFINITY_RULE_TYPE,
   /** DRS VM anti-affinity rule */
   VM_ANTIAFFINITY_RULE_TYPE,
   /** DRS VM-host rule */
   VM_HOST_GROUP_RULE_TYPE,
   /** DRS VM dependency rule */
   VM_DEPENDENCY_RULE_TYPE,
   /** Storage DRS virtual disk affinity rule */
   VIRTUAL_DISK_AFFINITY_RULE_TYPE,
   /** Storage DRS virtual disk anti-affinity rule */
   VIRTUAL_DISK_ANTI_AFFINITY_RULE_TYPE,
   /** Unknown rule type */
   UNKNOWN_RULE_TYPE
}
