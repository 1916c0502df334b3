package com.vmware.vsphere.client.h5.storage.data.datastore;

import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Contains the name, {@link ManagedObjectReference} and mount info (accessibility and path) for all datastore connections
 */
public class DatastoreConnectivityItem {
   public String hostFormattedName;
   public boolean isAccessible;
   public String mountPoint;
   public ManagedObjectReference hostRef;

   /**
    * hostMount and its mountInfo must be non-null. The host reference is taken from the mount's
    * key.
    */
   public void init(String formattedName, Datastore.HostMount hostMount) {
      hostFormattedName = formattedName;
      hostRef = hostMount.key;
      isAccessible = hostMount.mountInfo.accessible;
      mountPoint = hostMount.mountInfo.path;
   }
}
