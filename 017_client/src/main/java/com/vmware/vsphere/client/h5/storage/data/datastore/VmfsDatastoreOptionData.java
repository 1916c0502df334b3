/*
 * Groups the VMFS datastore options, the disk partition info and the block size choices into one
 * result.
 */
package com.vmware.vsphere.client.h5.storage.data.datastore;

import com.vmware.vim.binding.vim.host.DiskPartitionInfo;

public class VmfsDatastoreOptionData {
   public VmfsDatastoreOptionItem[] optionItems;
   public DiskPartitionInfo partitionInfo;
   public VmfsBlockSizeOptionItem[] blockSizeOptions;
}
