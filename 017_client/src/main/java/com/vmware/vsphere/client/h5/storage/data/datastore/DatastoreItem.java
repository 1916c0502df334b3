/*
 * Immutable holder of a datastore's reference, name and type; all three fields are final and set
 * only in the constructor.
 */
package com.vmware.vsphere.client.h5.storage.data.datastore;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class DatastoreItem {
   public final ManagedObjectReference ref;
   public final String name;
   public final String type;

   public DatastoreItem(ManagedObjectReference ref, String name, String type) {
      this.ref = ref;
      this.name = name;
      this.type = type;
   }
}
