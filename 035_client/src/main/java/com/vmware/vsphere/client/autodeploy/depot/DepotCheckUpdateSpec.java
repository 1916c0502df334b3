package com.vmware.vsphere.client.autodeploy.depot;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;

/**
 * Use this class as a data object for sending information to the server initiate check for update.
 */
@data
public class DepotCheckUpdateSpec extends DataObjectImpl{
   /**
    * Declares no fields of its own, so it carries no request parameters.
    */
   private static final long serialVersionUID = 1L;
}
