/*
 * Groups what describes one VMFS extent: its SCSI disk partition, disk type string, SSD flag,
 * partition info and device display name.
 */
package com.vmware.vsphere.client.storage;

import com.vmware.vim.binding.vim.host.DiskPartitionInfo;
import com.vmware.vim.binding.vim.host.ScsiDisk;

public class VmfsExtentInfo {
   public ScsiDisk.Partition extentPartition;
   public String scsiDiskType;
   /**
    * Boxed Boolean, so it may be null when unset.
    */
   public Boolean isSsd;
   public DiskPartitionInfo partitionInfo;
   public String deviceDisplayName;
}
