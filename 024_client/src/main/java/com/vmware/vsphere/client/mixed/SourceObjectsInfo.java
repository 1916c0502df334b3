package com.vmware.vsphere.client.mixed;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.data;
import com.vmware.vise.core.model.optional;

/**
 * Filled by SourceObjectsLocator. hostedObject can be null. vmFolder stays null unless the entity
 * is a VM or vApp.
 */
@data
public class SourceObjectsInfo extends DataObjectImpl {

   /**
    * Serial version ID
    */
   private static final long serialVersionUID = 1L;

   /**
    * Object that hosts migrated entity.
    */
   public ManagedObjectReference hostedObject;

   /**
    * Folder containing entities moved from.
    */
   @optional
   public ManagedObjectReference vmFolder;
}
