package com.vmware.vsphere.client.h5.storage.data.datastore;

import com.vmware.vim.binding.vim.host.MultipathInfo;
import com.vmware.vise.util.StringUtil;
import com.vmware.vsphere.client.h5.storage.data.multipathing.VmfsExtentStoragePath;
import com.vmware.vsphere.client.storage.DeviceMultipathingInfo;

/**
* This class contains data which presents multipathing information for storage device.
* Data can be extracted by {@link VmfsExtentMultipathingInfo#newInstance(DeviceMultipathingInfo)}
*/
public class VmfsExtentMultipathingInfo {

   /**
    * Display name of the storage device, or its canonical name if no display name is set
    */
   public String deviceName;

   /**
    * Always the canonical name, even when deviceName holds the display name.
    */
   public String canonicalName;
   /**
    * Path selection algorithm policy
    */
   public MultipathInfo.LogicalUnitPolicy pathSelectionPolicy;
   /**
    * Active/Standby policy for the array
    */
   public MultipathInfo.LogicalUnitStorageArrayTypePolicy storageArrayTypePolicy;
   /**
    * ESX plugin that manages the paths for this extend.
    */
   public String ownerPlugin;

   /**
    * Vendor Specific Identifier for device
    */
   public String logicalUnitId;
   /**
    * The array contained of the <code>{@link VmfsExtentStoragePath} </code> elements
    */
   public VmfsExtentStoragePath[] paths;

   /**
    * Creates new instance and populates its members by <code>{@link DeviceMultipathingInfo}</code>
    * @param deviceMultipathingInfo
    * @return the populated instance
    */
   public static VmfsExtentMultipathingInfo newInstance(
         DeviceMultipathingInfo deviceMultipathingInfo) {
      // deviceMultipathingInfo must be non-null. A null or empty display name falls back to the
      // canonical name, so deviceName differs from canonicalName only when a display name is set.
      VmfsExtentMultipathingInfo result = new VmfsExtentMultipathingInfo();
      result.deviceName = StringUtil.isNullOrEmpty(deviceMultipathingInfo.deviceDisplayName) ?
            deviceMultipathingInfo.canonicalName :
            deviceMultipathingInfo.deviceDisplayName;
      result.canonicalName = deviceMultipathingInfo.canonicalName;
      result.pathSelectionPolicy = deviceMultipathingInfo.pathSelectionPolicy;
      result.storageArrayTypePolicy = deviceMultipathingInfo.storageArrayTypePolicy;
      result.ownerPlugin = deviceMultipathingInfo.ownerPlugin;
      result.logicalUnitId = deviceMultipathingInfo.logicalUnitId;
      // The paths are built from the same multipathing info passed in.
      result.paths = VmfsExtentStoragePath
            .extractStoragePaths(deviceMultipathingInfo);
      return result;
   }

}
