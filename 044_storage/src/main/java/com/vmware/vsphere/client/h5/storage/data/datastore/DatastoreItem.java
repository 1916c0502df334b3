/*
 * Pairs a datastore's managed object reference with its name; the constructor sets both fields.
 */
package com.vmware.vsphere.client.h5.storage.data.datastore;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Data object that represents a Datastore.
 */
public class DatastoreItem {
   public ManagedObjectReference ref;
   public String name;

   public DatastoreItem(ManagedObjectReference ref, String name) {
      this.ref = ref;
      this.name = name;
   }
}
