package com.vmware.vsphere.client.storage;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.annotation.Dto;

/**
 * Contains parameters common to all datastore creation types.
 */
@Dto
public abstract class DatastoreCreateSpec {
   /**
    * Subclasses such as NfsDatastoreCreateSpec add the type-specific part.
    */
   public ManagedObjectReference host;
   public ManagedObjectReference storageFolder;
}
