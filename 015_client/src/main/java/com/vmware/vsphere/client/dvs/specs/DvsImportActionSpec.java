package com.vmware.vsphere.client.dvs.specs;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;

/**
 * Used to pass serialized dvs data from the client to the server.
 */
@data
public class DvsImportActionSpec extends DataObjectImpl {
   /**
    * Default serial Id.
    */
   private static final long serialVersionUID = 1L;

   /**
    * The serialized dvs configuration data.
    */
   public byte[] configData;
   
   /**
    * Information about the imported dvs.
    */
   public DvsImportInfoSpec infoSpec;
   
   /**
    * Shows if the portgroup keys and object IDs of the imported
    * objects will be used, or we will generate keys for the new imported objects.
    */
   public Boolean createNewObjectKeys;
}
