/*
 * One host's entry inside HardwareAccelerationItem: the host reference, its name and its vStorage
 * support status.
 */
package com.vmware.vsphere.client.h5.storage.data.datastore;

import com.vmware.vim.binding.vim.host.FileSystemMountInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class HostHardwareAccelerationItem {
   public ManagedObjectReference hostRef;
   public FileSystemMountInfo.VStorageSupportStatus hardwareAccelerationSupport;
   public String hostName;
}
