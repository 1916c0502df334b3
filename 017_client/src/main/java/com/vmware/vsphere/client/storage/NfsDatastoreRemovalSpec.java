/*
 * Holds only the reference of the datastore to remove.
 */
package com.vmware.vsphere.client.storage;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class NfsDatastoreRemovalSpec {
   public ManagedObjectReference datastoreToRemove;
}
