/*
 * Holds the name, maximum file size and VMFS volume of a datastore for the increase operation,
 * taken from a VmfsDatastoreInfo.
 */
package com.vmware.vsphere.client.h5.storage.model;

import com.vmware.vim.binding.vim.host.VmfsDatastoreInfo;
import com.vmware.vim.binding.vim.host.VmfsVolume;
import com.vmware.vise.core.model.annotation.Dto;
import com.vmware.vsphere.client.h5.storage.util.H5StorageUtil;

/**
 * Details data for increase datastore operation
 */
@Dto
public class IncreaseDatastoreDetailsData {
   /**
    * Requires non-null dsInfo and dsInfo.vmfs. The vmfs reference is shared, so replacing version
    * with the formatted value also changes dsInfo.vmfs.
    */
   public IncreaseDatastoreDetailsData(VmfsDatastoreInfo dsInfo) {
      this.datastoreName = dsInfo.name;
      this.maxFileSizeInB = dsInfo.maxFileSize;
      this.vmfs = dsInfo.vmfs;
      this.vmfs.version = H5StorageUtil.formatVmfsVersion(dsInfo.vmfs);
   }

   public String datastoreName;

   public Long maxFileSizeInB;

   /** VMFS volume properties */
   public VmfsVolume vmfs;
}
