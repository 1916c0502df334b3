/*
 * Storage adapter record extended with the name of its associated RDMA device.
 */
package com.vmware.vsphere.client.h5.storage.data.adapters;

public class RdmaStorageAdapterData extends StorageAdapterData {
   public String associatedRdmaDevice;
}
