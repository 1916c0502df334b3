/*
 * Data object describing a VMFS extent: its disk partition info, device display name, the ScsiDisk
 * partition, an SSD flag and a SCSI disk type string.
 */
package com.vmware.vsphere.client.storage;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.host.DiskPartitionInfo;
import com.vmware.vim.binding.vim.host.ScsiDisk;
import com.vmware.vise.core.model.data;

@data
public class VmfsExtentInfo extends DataObjectImpl {
   private static final long serialVersionUID = 1L;

   public DiskPartitionInfo partitionInfo;

   public String deviceDisplayName;

   public ScsiDisk.Partition extentPartition;

   /**
    * A boxed Boolean, so null is possible alongside true and false.
    */
   public Boolean isSsd;

   public String scsiDiskType;
}
