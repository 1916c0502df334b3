package com.vmware.vsphere.client.vm.model;

public class ProvisioningStoragePageItems {
   // variable that holds a Datastore item with information from DatastoreInfo
   // and MountInfo
   public DatastoreWithMountInfo[] datastoreInfos;

   // variable that holds StoragePod items
   public VmProvisioningStoragePodInfo[] storagePodInfos;

   /**
    * This is a primitive boolean, so it stays false until set explicitly.
    */
   public boolean containsHardwareAccelerationInfo;
}
