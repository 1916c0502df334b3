/*
 * Extends the device multipathing policies with the logical unit ID and its storage paths, built
 * from a DeviceMultipathingInfo.
 */
package com.vmware.vsphere.client.h5.storage.data.datastore;

import com.vmware.vsphere.client.h5.storage.data.multipathing.VmfsExtentStoragePath;
import com.vmware.vsphere.client.storage.DeviceMultipathingInfo;

public class StorageDeviceMultipathingInfoWithPaths
      extends StorageDeviceMultipathingInfo {

   public String logicalUnitId;

   public VmfsExtentStoragePath[] paths;

   /**
    * Copies both policies and the logical unit ID directly and delegates path extraction to
    * VmfsExtentStoragePath.extractStoragePaths. deviceMultipathingInfo must be non-null.
    */
   public static StorageDeviceMultipathingInfoWithPaths
         newInstance(DeviceMultipathingInfo deviceMultipathingInfo) {
      StorageDeviceMultipathingInfoWithPaths result =
            new StorageDeviceMultipathingInfoWithPaths();
      result.pathSelectionPolicy = deviceMultipathingInfo.pathSelectionPolicy;
      result.storageArrayTypePolicy = deviceMultipathingInfo.storageArrayTypePolicy;
      result.logicalUnitId = deviceMultipathingInfo.logicalUnitId;
      result.paths = VmfsExtentStoragePath.extractStoragePaths(deviceMultipathingInfo);
      return result;
   }
}
