package com.vmware.vsphere.client.h5.vm.model.storagelocator;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Combined object containing the compute resource and its datastores and storage pods
 */
public class StorageLocatorItemsData {
   public ManagedObjectReference computeResource;
   /**
    * Datastores and storage pods are kept in separate arrays. Each array is null until filled.
    */
   public StorageLocatorDatastoreItem[] datastoreItems;
   public StorageLocatorStoragePodItem[] storagePodItems;
   public AggregatedClusterData aggregatedClusterData;
}
