package com.vmware.vsphere.client.h5.storage.spec;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * This class provides context/data to be used for mounting a VVol datastore on hosts.
 */
public class MountVvolDatastoreSpec {
   public MountVvolDatastoreSpec() {
   }

   /**
    * Host references to mount on. Null or duplicate entries are not rejected here.
    */
   public ManagedObjectReference[] hostsToMount;

}
