package com.vmware.vsphere.client.h5.storage.data.datastore;

/**
 * Contains the name, {@link ManagedObjectReference} and mount info for all nfs vvol datastore connections
 */
public class NfsVvolDatastoreConnectivityItem extends DatastoreConnectivityItem {
   /**
    * NFS-specific fields; the inherited init method does not set them.
    */
   public String accessMode;
   public String kerberosAuthentication;
}
