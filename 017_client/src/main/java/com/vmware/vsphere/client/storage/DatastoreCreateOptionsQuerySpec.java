package com.vmware.vsphere.client.storage;

/**
 * Data transfer spec to call HostDatastoreSystem.queryVmfsCreateOptions().
 */
public class DatastoreCreateOptionsQuerySpec {
   /**
    * Primitive int, so it is zero when no version is set.
    */
   public int vmfsMajorVersion;
   // TODO Consider changing the type of this member to ScsiLun
   public ScsiDiskInfo scsiDiskInfo;
}
