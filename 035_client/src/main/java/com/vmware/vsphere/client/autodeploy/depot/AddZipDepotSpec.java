package com.vmware.vsphere.client.autodeploy.depot;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;

/**
 * Use this class as a data object for sending information to the server for
 * adding of a Zip depot.
 */
@data
public class AddZipDepotSpec extends DataObjectImpl {

   /**
    * Activation id.
    */
   public String activationId;
   /**
    * vCenter Server Service GUID.
    */
   public String vcGuid;

}
