/*
 * Common public fields of a storage locator item: reference, name, space figures and capability
 * flags; StorageLocatorDatastoreItem extends it.
 */
package com.vmware.vsphere.client.h5.vm.model.storagelocator;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class StorageLocatorBaseItem {
   public ManagedObjectReference storageRef;
   public String name;
   public long capacity;
   public long freeSpace;
   public long provisionedSpace;
   public boolean thinProvisioningSupported;
   public boolean multipleHostAccess;
   public String hardwareAcceleration;
}
