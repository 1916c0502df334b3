/*
 * Plain record of one storage adapter's key, status, type, device, model, identifier and its
 * target, device and path counts.
 */
package com.vmware.vsphere.client.h5.storage.data.adapters;

import com.vmware.vsphere.client.storage.adapters.StorageAdapterType;

public class StorageAdapterData {
   public String key;
   public String status;
   public StorageAdapterType type;
   public String device;
   public String model;
   public String identifier;
   /**
    * These counts are primitive ints, so they read as zero when not set.
    */
   public int numberOfTargets;
   public int numberOfDevices;
   public int numberOfPaths;
}
