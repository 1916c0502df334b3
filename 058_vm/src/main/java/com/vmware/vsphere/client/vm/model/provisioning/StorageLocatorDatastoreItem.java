package com.vmware.vsphere.client.vm.model.provisioning;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * A datastore row; it adds access, type and acceleration details to the shared space fields.
 */
public class StorageLocatorDatastoreItem extends StorageLocatorBaseItem {
   public boolean multipleHostAccess;          // If the datastore is accessible by multiple hosts
   public String type;                         // Type of the datastore (e.g. VMFS, NFS...)
   public String formattedType;                // Formatted type of the datastore (e.g. VMFS 5, NFS...)
   public boolean thinProvisioningSupported;   // If the datastore supports thin provisioning
   public boolean vStorageSupported = false;   // If the datastore supports vStorage
   public String hardwareAcceleration;         // Hardware acceleration state of the datastore
   /**
    * Reference to the datastore cluster row this datastore belongs to.
    */
   public ManagedObjectReference parentStoragePod;   // Parent datastore cluster, which contains this datastore
}
