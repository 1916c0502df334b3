/*
 * Carries a storage pod's reference, its child datastores, name, capacity, free space and DRS
 * flag.
 */
package com.vmware.vsphere.client.vm.model;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Data object to hold StoragePod specific information
 */
public class VmProvisioningStoragePodInfo {
   public ManagedObjectReference storagePodId;
   public ManagedObjectReference[] childDatastores;
   public String name;
   public long capacity;
   public long freeSpace;
   public boolean drsEnabled;
}
