package com.vmware.vsphere.client.common.rules;

/**
 * Enumerates all possible rule types that can be configured in DRS or SDRS
 *
 */
public enum RuleType {
   /** DRS VM Affinity Rule */
   VM_AFFINITY_RULE_TYPE,
   /** DRS VM Anti-Affinity Rule */
   VM_ANTIAFFINITY_RULE_TYPE,
   /** DRS VM-Host Rule */
   VM_HOST_GROUP_RULE_TYPE,
   /** SDRS Virtual Disk Affinity Rule */
   VIRTUAL_DISK_AFFINITY_RULE_TYPE,
   /** SDRS Virtual Disk Anti-Affinity Rule */
   VIRTUAL_DISK_ANTI_AFFINITY_RULE_TYPE,
   /** Unknown rule type */
   UNKNOWN_RULE_TYPE
}
