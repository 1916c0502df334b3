package com.vmware.vsphere.client.dvs.specs;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.data;

/**
 * Specification object for remove dvs from host command
 */
@data
public class DvsHostRemoveSpec extends DataObjectImpl {

   /**
    * Default serial Id.
    */
   private static final long serialVersionUID = 1L;

   /**
    * The hosts related to the remove operation
    */
   public ManagedObjectReference hosts[];

}
