/*
 * Holds a storage device's storage array type policy and path selection policy from host
 * multipathing info.
 */
package com.vmware.vsphere.client.h5.storage.data.datastore;

import com.vmware.vim.binding.vim.host.MultipathInfo;

public class StorageDeviceMultipathingInfo {
   public MultipathInfo.LogicalUnitStorageArrayTypePolicy storageArrayTypePolicy;
   public MultipathInfo.LogicalUnitPolicy pathSelectionPolicy;
}
