package com.vmware.vsphere.client.host;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;

/**
 * Per-host counts of visible Storage DRS pods and standalone datastores; both default to zero.
 */
@data
public class StorageCountInfo extends DataObjectImpl {
   private static final long serialVersionUID = 1L;

   /**
    * Contains the count of Storage DRS pods that are visible (accessible) for a given host.
    */
   public int storagePodCount;

   /**
    * Contains the count of Standalone Datastores that are visible (accessible) for a given host.
    */
   public int standaloneDatastoreCount;
}
