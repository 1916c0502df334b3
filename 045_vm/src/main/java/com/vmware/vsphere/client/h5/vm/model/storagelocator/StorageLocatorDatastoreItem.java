/*
 * Adds datastore fields to the base item: type strings, capability and privilege flags, the parent
 * storage pod reference and the list of available disk formats.
 */
package com.vmware.vsphere.client.h5.vm.model.storagelocator;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.client.vm.api.model.provisioning.VirtualDiskFormat;

import java.util.List;

public class StorageLocatorDatastoreItem extends StorageLocatorBaseItem {
   public String type;
   public String formattedType;
   public boolean vStorageSupported = false;
   public ManagedObjectReference parentStoragePod; // parent storage pod
   public List<VirtualDiskFormat> diskFormatsAvailable;
   public boolean hasAllocateSpacePrivilege;
   public boolean isLogicalDatastore;
}
