package com.vmware.vsphere.client.vm.ft;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.vm.DatastoreInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.data;

/**
 * The <code>VmFtCompatibleDatastores</code> data object provides information
 * on what datastores are compatible with a particular VM from a FT point of view.
 */
@data
public class VmFtCompatibleDatastores extends DataObjectImpl {
   private static final long serialVersionUID = 1L;

   /**
    * The primary host on which VM is running.
    */
   public ManagedObjectReference primaryHost;

   /**
    * A list of metadata datastores.
    */
   public DatastoreInfo[] metadataDatastores;

   /**
    * A list of secondary config datastores.
    */
   public DatastoreInfo[] secondaryConfigDatastores;

   /**
    * A list of secondary disk datastores.
    */
   public DatastoreInfo[] secondaryDiskDatastores;
}
