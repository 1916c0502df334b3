package com.vmware.vsphere.client.autodeploy.depot;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;

/**
 * Use this class as a data object for validating a provided depot name.
 */
@data
public class ValidateDepotNameSpec extends DataObjectImpl{

   /**
    * Default serial UID.
    */
   private static final long serialVersionUID = 1L;

   /**
    * Provided VC GUID.
    */
   public String vcServerGuid;

   /**
    * Depot name to be validated.
    */
   public String depotName;
}
