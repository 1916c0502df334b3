/*
 * Names the VVol datastore to remove by its managed object reference.
 */
package com.vmware.vsphere.client.storage.vvol;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class RemoveVvolDatastoreSpec {
   public ManagedObjectReference datastore;
}
