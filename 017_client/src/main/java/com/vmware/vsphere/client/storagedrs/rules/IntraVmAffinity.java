package com.vmware.vsphere.client.storagedrs.rules;

/**
 * Whether Storage DRS keeps the virtual disks of a VM on one datastore: as the datastore cluster's
 * default says, always, or never.
 */
public enum IntraVmAffinity {
   ClusterDefault,
   KeepVmdksTogether,
   DoNotKeepVmdksTogether
}
