package com.vmware.vsphere.client.h5.storage.spec;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * This class provides context/data to be used for updating heartbeat datastores.
 */
public class HeartbeatDatastoreSpec {
   public HeartbeatDatastoreSpec() {
   }

   /**
    * Host references are used as given; nothing here checks for null or duplicates.
    */
   public ManagedObjectReference[] hostsToRemove;
}
