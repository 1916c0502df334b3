/*
 * Combines a copy of a VM datastore info record with the mount details of one host mount. The
 * one-argument constructor copies the base fields, and the two-argument constructor builds on it
 * and then overlays data from the mount.
 */
package com.vmware.vsphere.client.vm.model;

import com.vmware.vim.binding.vim.host.FileSystemMountInfo;
import com.vmware.vim.binding.vim.host.VmfsVolume;

import org.apache.commons.lang3.Validate;

/**
 * Datastore with mount info. Includes all the properties of Datastore and the
 * properties from mount info that are needed.
 *
 */
public class DatastoreWithMountInfo extends com.vmware.vim.binding.vim.vm.DatastoreInfo {
   /**
    * Null unless the mount's volume is a VmfsVolume.
    */
   public Integer majorVersion;

   public DatastoreWithMountInfo(com.vmware.vim.binding.vim.vm.DatastoreInfo datastoreInfo,
         FileSystemMountInfo mountInfo) {
      // The copy runs before mountInfo is validated, so a null datastoreInfo fails here first.
      this(datastoreInfo);

      Validate.notNull(mountInfo);

      // Replaces the copied vStorageSupport with the mount's value, so the mount wins when the two
      // differ.
      this.vStorageSupport = mountInfo.vStorageSupport;
      if (mountInfo.volume instanceof VmfsVolume) {
         this.majorVersion = ((VmfsVolume) mountInfo.volume).majorVersion;
      }
   }

   /**
    * Passes ten fields of the source to the superclass constructor; a null source throws
    * NullPointerException on the first field read.
    */
   public DatastoreWithMountInfo(com.vmware.vim.binding.vim.vm.DatastoreInfo datastoreInfo) {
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
