/*
 * Pairs a host reference and name with that host's vStorage support status, forming one entry of
 * HardwareAccelerationItem's per-host breakdown.
 */
package com.vmware.vsphere.client.h5.storage.data.datastore;

import com.vmware.vim.binding.vim.host.FileSystemMountInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class HostHardwareAccelerationItem {
   public ManagedObjectReference hostRef;

   public String hostName;

   public FileSystemMountInfo.VStorageSupportStatus hardwareAccelerationSupport;
}
