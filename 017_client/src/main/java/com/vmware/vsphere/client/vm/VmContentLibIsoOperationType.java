package com.vmware.vsphere.client.vm;

/**
 * Type of operation to be performed upon a VM_ISO device
 */
public enum VmContentLibIsoOperationType {
   /**
    * Renaming a constant changes what name() returns and what valueOf() accepts.
    */
   MountIso,
   UnMountIso;
}
