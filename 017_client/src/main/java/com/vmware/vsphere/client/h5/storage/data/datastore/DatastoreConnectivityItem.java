/*
 * Holds one host's view of a datastore: the host reference, display name, accessibility and mount
 * path. init fills it from a HostMount, and the NFS/vVol and VMFS connectivity items extend it.
 */
package com.vmware.vsphere.client.h5.storage.data.datastore;

import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class DatastoreConnectivityItem {
   public ManagedObjectReference hostRef;
   public String hostFormattedName;
   public boolean isAccessible;
   public String mountPoint;

   /**
    * Initializes the item with a host formatted name and a
    * HostMount object.
    */
   public void init(String hostFormattedName, Datastore.HostMount hostMount) {
      this.hostFormattedName = hostFormattedName;
      // The host reference comes from the mount's key, so hostMount and its mountInfo must be
      // non-null.
      this.hostRef = hostMount.key;
      this.isAccessible = hostMount.mountInfo.accessible;
      this.mountPoint = hostMount.mountInfo.path;
   }
}
