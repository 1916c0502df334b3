package com.vmware.vsphere.client.h5.storage.spec.devices;

/**
 * Input for querying hosts for the storage device named by storageDeviceId.
 */
public class QueryHostsForStorageDeviceOperationSpec {
   // The id of the storage device for which the query will be made
   public String storageDeviceId;
}
