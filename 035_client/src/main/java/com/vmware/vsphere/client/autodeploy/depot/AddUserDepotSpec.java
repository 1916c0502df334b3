package com.vmware.vsphere.client.autodeploy.depot;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;

/**
 * Use this class as a data object for sending information to the server for
 * adding of a user depot.
 */
@data
public class AddUserDepotSpec extends DataObjectImpl{
   /**
    * Default serial UID.
    */
   private static final long serialVersionUID = 1L;

   /**
    * vCenter Server Service GUID.
    */
   public String vcGuid;

   /**
    * Depot name.
    */
   public String name;
}
