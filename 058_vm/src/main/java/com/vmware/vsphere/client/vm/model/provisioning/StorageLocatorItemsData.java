/*
 * Holds the datastore entries and the storage pod entries of a storage listing.
 */
package com.vmware.vsphere.client.vm.model.provisioning;

public class StorageLocatorItemsData {
   public StorageLocatorDatastoreItem[] datastoreItems;
   public StorageLocatorStoragePodItem[] storagePodItems;
}
