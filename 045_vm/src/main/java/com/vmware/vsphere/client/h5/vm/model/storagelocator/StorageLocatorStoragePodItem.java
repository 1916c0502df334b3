package com.vmware.vsphere.client.h5.vm.model.storagelocator;

import com.vmware.vsphere.client.vm.api.model.provisioning.VirtualDiskFormat;

import java.util.List;

/**
 * Pod formats follow its first collected datastore's type, while the other aggregates combine all
 * member datastores.
 */
public class StorageLocatorStoragePodItem extends StorageLocatorBaseItem {
   /**
    * Whether the pod has DRS enabled.
    */
   public boolean drsEnabled;

   /**
    * The disk formats that this pod supports.
    */
   public List<VirtualDiskFormat> diskFormatsAvailable;

   /**
    * Whether the pod supports RDM.
    */
   public boolean isRDMSupported;
}
