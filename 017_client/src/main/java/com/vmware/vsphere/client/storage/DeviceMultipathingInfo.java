/*
 * Combines three identifiers of one device with its storage-array-type and path-selection
 * policies, its list of paths and the name of its owner plugin.
 */
package com.vmware.vsphere.client.storage;

import com.vmware.vim.binding.vim.host.MultipathInfo;
import com.vmware.vsphere.client.storage.adapters.StoragePathData;

/**
 * Holds device multipathing information for a particular LUN/device.
 */
public class DeviceMultipathingInfo {
   public String deviceDisplayName;
   public String canonicalName;
   public String logicalUnitId;
   /**
    * Reuses the nested policy types of the vim MultipathInfo binding as they are.
    */
   public MultipathInfo.LogicalUnitStorageArrayTypePolicy storageArrayTypePolicy;
   public MultipathInfo.LogicalUnitPolicy pathSelectionPolicy;
   public StoragePathData[] paths;
   public String ownerPlugin;
}
