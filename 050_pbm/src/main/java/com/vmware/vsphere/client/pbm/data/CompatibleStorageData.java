package com.vmware.vsphere.client.pbm.data;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.data;

/**
 * Compatible Datastores and Storage Pods for a specified entity, wrapped in a
 * model object
 */
@data
public class CompatibleStorageData extends DataObjectImpl {
   /**
    * Auto-generated serial version UID
    */
   private static final long serialVersionUID = 1L;

   /**
    * Datastores and storage pods are kept apart; neither array is initialized, so either may be
    * null.
    */
   public ManagedObjectReference[] datastoreRefs;

   public ManagedObjectReference[] storagePodsRefs;
}
