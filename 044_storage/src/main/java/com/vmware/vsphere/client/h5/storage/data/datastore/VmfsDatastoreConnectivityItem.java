/*
 * Adds mount and host-connection flags to a datastore connectivity entry.
 */
package com.vmware.vsphere.client.h5.storage.data.datastore;

public class VmfsDatastoreConnectivityItem extends DatastoreConnectivityItem {
   public boolean isMounted;
   public boolean isHostConnected;
}
