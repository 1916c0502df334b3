package com.vmware.vsphere.client.autodeploy.depot;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;

/**
 * Use this class as a data object for sending information to the server for
 * adding of an online depot.
 */
@data
public class AddOnlineDepotSpec extends DataObjectImpl{

   /**
    * Default serial UID.
    */
   private static final long serialVersionUID = 1L;

   /**
    * Object representing the vCenter Server Service GUID.
    */
   public String vcGuid;

   /**
    * Url to the depot index.
    */
   public String depotIndexUrl;

   /**
    * Depot name.
    */
   public String name;
}
