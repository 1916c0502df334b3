/*
 * Extends the VM-level datastore info with mount details. One constructor copies the listed fields
 * of an existing DatastoreInfo. The other does the same, then takes vStorageSupport from the host
 * mount info and, for VMFS volumes, records the VMFS major version.
 */
package com.vmware.vsphere.client.vm.model;

import com.vmware.vim.binding.vim.host.FileSystemMountInfo;
import com.vmware.vim.binding.vim.host.VmfsVolume;
import com.vmware.vise.util.ValidationUtil;

public class DatastoreWithMountInfo extends com.vmware.vim.binding.vim.vm.DatastoreInfo {
   /**
    * Stays null when the object is built without mount info, or when the mounted volume is not
    * VMFS.
    */
   public Integer majorVersion;
   
   public DatastoreWithMountInfo(com.vmware.vim.binding.vim.vm.DatastoreInfo datastoreInfo,
         FileSystemMountInfo mountInfo) {
      // The copy runs before the null check, so a null datastoreInfo fails in the copy constructor
      // first.
      this(datastoreInfo);
      ValidationUtil.paramsNotNull(mountInfo);
      
      // Overrides the vStorageSupport value just copied from datastoreInfo.
      this.vStorageSupport = mountInfo.vStorageSupport;
      if (mountInfo.volume instanceof VmfsVolume) {
         this.majorVersion = ((VmfsVolume)mountInfo.volume).majorVersion;
      }
   }
   
   public DatastoreWithMountInfo(com.vmware.vim.binding.vim.vm.DatastoreInfo datastoreInfo) {
      // A null datastoreInfo throws NullPointerException here.
      super(datastoreInfo.name, 
            datastoreInfo.configurationTag,
            datastoreInfo.datastore, 
            datastoreInfo.capability, 
            datastoreInfo.maxFileSize, 
            datastoreInfo.maxVirtualDiskCapacity, 
            datastoreInfo.maxPhysicalRDMFileSize, 
            datastoreInfo.maxVirtualRDMFileSize, 
            datastoreInfo.mode,
            datastoreInfo.vStorageSupport);
   }
}
