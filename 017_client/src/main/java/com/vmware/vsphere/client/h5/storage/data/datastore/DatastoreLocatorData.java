/*
 * Describes a datastore as a placement choice. It holds capacity, free and provisioned space,
 * thin-provisioning and multi-host support, hardware acceleration, type, parent storage pod and
 * available disk formats.
 */
package com.vmware.vsphere.client.h5.storage.data.datastore;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.annotation.Dto;
import com.vmware.vsphere.client.vm.api.model.provisioning.VirtualDiskFormat;

import java.util.List;

@Dto
public class DatastoreLocatorData {
   public ManagedObjectReference storageRef;
   public String name;
   public long capacity;
   public long freeSpace;
   public long provisionedSpace;
   public boolean thinProvisioningSupported;
   public boolean multipleHostAccess;
   public String hardwareAcceleration;
   public String type;
   public String formattedType;

   public Boolean vStorageSupported;

   public ManagedObjectReference parentStoragePod;

   public List<VirtualDiskFormat> diskFormatsAvailable;

   /**
    * Only storageRef is set here; every other field keeps its default (null, 0 or false) until the
    * caller fills it.
    */
   public DatastoreLocatorData(ManagedObjectReference storageRef) {
      this.storageRef = storageRef;
   }
}
