package com.vmware.vsphere.client.autodeploy.depot;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;

/**
 * Use this class as a data object for sending information to the server for
 * removing existing depot.
 */
@data
public class RemoveDepotSpec extends DataObjectImpl{
   /**
    * Declares no fields of its own; the class adds only its type.
    */
   private static final long serialVersionUID = 1L;
}
