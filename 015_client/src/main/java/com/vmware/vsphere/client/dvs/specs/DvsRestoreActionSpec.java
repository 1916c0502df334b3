package com.vmware.vsphere.client.dvs.specs;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;

/**
 * Carries serialized dvs configuration and import info to the server for a restore;
 * restorePortgroups is primitive, so it defaults to false.
 */
@data
public class DvsRestoreActionSpec extends DataObjectImpl {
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
    * Shows if the restored dvs should contain the distributed virtual
    * portgroups saved or not.
    */
   public boolean restorePortgroups;
}
