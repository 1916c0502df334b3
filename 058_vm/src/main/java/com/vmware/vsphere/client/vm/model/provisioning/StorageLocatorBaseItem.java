package com.vmware.vsphere.client.vm.model.provisioning;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Fields shared by datastore and datastore cluster rows; space values are plain longs.
 */
public class StorageLocatorBaseItem {
   public ManagedObjectReference storageRef;   // Datastore, DatastoreCluster
   public String name;                         // Name of the datastore/datastore cluster
   public long provisionedSpace;               // Provisioned space
   public long freeSpace;                      // Free space
   public long capacity;                       // Total capacity
}
