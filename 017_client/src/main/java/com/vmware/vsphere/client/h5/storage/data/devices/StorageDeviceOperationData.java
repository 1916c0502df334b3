package com.vmware.vsphere.client.h5.storage.data.devices;

import com.vmware.vsphere.client.h5.storage.data.common.StorageOperationHostData;

/**
 * Holds the hosts an operation can apply to, and whether several devices can be handled in one
 * batch.
 */
public class StorageDeviceOperationData {

   public StorageOperationHostData[] availableHosts;

   public boolean isBatchOperationSupported;

   /**
    * Gives a zero-length host array rather than null, so callers can loop without a null check;
    * only the batch flag comes from the argument.
    */
   public static StorageDeviceOperationData emptyData(boolean isBatchOperationSupported) {
      StorageDeviceOperationData result = new StorageDeviceOperationData();
      result.availableHosts = new StorageOperationHostData[0];
      result.isBatchOperationSupported = isBatchOperationSupported;
      return result;
   }
}
