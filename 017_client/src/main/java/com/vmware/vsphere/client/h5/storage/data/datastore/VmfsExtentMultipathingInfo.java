/*
 * newInstance copies a DeviceMultipathingInfo field by field into this flat holder. Along the way
 * it picks a readable device name and converts the device's paths into storage path items.
 */
package com.vmware.vsphere.client.h5.storage.data.datastore;

import com.vmware.vim.binding.vim.host.MultipathInfo;
import com.vmware.vsphere.client.h5.storage.data.multipathing.VmfsExtentStoragePath;
import com.vmware.vsphere.client.storage.DeviceMultipathingInfo;

import org.apache.commons.lang3.StringUtils;

// Multipathing information of the device backing a single VMFS extent.
public class VmfsExtentMultipathingInfo {
   public String deviceName;
   public String canonicalName;
   public String ownerPlugin;
   public MultipathInfo.LogicalUnitStorageArrayTypePolicy storageArrayTypePolicy;
   public MultipathInfo.LogicalUnitPolicy pathSelectionPolicy;
   public String logicalUnitId;
   public VmfsExtentStoragePath[] paths;

   /**
    * Requires a non-null argument, because every field is read from it without a check.
    */
   public static VmfsExtentMultipathingInfo newInstance(DeviceMultipathingInfo deviceMultipathingInfo) {
      VmfsExtentMultipathingInfo result = new VmfsExtentMultipathingInfo();
      // A null or empty display name falls back to the canonical name, so in that case deviceName
      // and canonicalName are the same.
      result.deviceName =
            StringUtils.isEmpty(deviceMultipathingInfo.deviceDisplayName) ?
                  deviceMultipathingInfo.canonicalName : deviceMultipathingInfo.deviceDisplayName;
      result.canonicalName = deviceMultipathingInfo.canonicalName;
      result.pathSelectionPolicy = deviceMultipathingInfo.pathSelectionPolicy;
      result.storageArrayTypePolicy = deviceMultipathingInfo.storageArrayTypePolicy;
      result.ownerPlugin = deviceMultipathingInfo.ownerPlugin;
      result.logicalUnitId = deviceMultipathingInfo.logicalUnitId;

      // The conversion of paths is left to VmfsExtentStoragePath.extractStoragePaths, which
      // receives the whole device info rather than a path list.
      result.paths = VmfsExtentStoragePath.extractStoragePaths(deviceMultipathingInfo);

      return result;
   }
}
