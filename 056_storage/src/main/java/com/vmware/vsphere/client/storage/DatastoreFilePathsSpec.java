/*
 * Data object naming a datacenter, a list of datastore paths in it, and an isStreamFormat flag
 * whose meaning is decided by whatever code consumes it.
 */
package com.vmware.vsphere.client.storage;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.data;

@data
public class DatastoreFilePathsSpec extends DataObjectImpl {
   private static final long serialVersionUID = 1L;

   public ManagedObjectReference datacenter;

   public String[] datastorePaths;

   public boolean isStreamFormat;
}
