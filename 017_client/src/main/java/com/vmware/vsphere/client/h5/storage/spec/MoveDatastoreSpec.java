package com.vmware.vsphere.client.h5.storage.spec;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * This class provides context/data to be used for moving entities.
 */
public class MoveDatastoreSpec{

   public MoveDatastoreSpec() {
   }

   /**
    * Entity references to move, with order and duplicates kept as given.
    */
   public ManagedObjectReference[] entities;
}
