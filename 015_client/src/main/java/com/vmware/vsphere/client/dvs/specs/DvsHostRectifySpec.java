package com.vmware.vsphere.client.dvs.specs;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.data;

/**
 * Specification object for rectify dvs on host command
 */
@data
public class DvsHostRectifySpec extends DataObjectImpl {

   /**
    * Default serial Id.
    */
   private static final long serialVersionUID = 1L;

   /**
    * The hosts related to the rectify operation
    */
   public ManagedObjectReference hosts[];

}
