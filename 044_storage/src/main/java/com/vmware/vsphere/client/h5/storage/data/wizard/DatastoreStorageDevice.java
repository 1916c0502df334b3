package com.vmware.vsphere.client.h5.storage.data.wizard;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.client.storage.ScsiDiskInfo;

/**
 * Data about connected host and the corresponding scsi disk info resolved from
 * the host
 */
public class DatastoreStorageDevice {
   public ScsiDiskInfo[] scsiDiskInfos;
   public ManagedObjectReference connectedHost;
}
