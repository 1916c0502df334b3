/*
 * Abstract data object holding the host and storage folder references common to datastore creation
 * requests; CreateVvolDatastoreSpec extends it with its type-specific spec.
 */
package com.vmware.vsphere.client.storage;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.annotation.Dto;
import com.vmware.vise.core.model.data;

@Dto
@data
public abstract class DatastoreCreateSpec extends DataObjectImpl {
   private static final long serialVersionUID = 1L;

   public ManagedObjectReference host;

   public ManagedObjectReference storageFolder;
}
