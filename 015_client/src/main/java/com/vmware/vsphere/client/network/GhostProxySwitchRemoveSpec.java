package com.vmware.vsphere.client.network;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;

/**
 * Data object representing the required information for removing orphan VDS proxy switches.
 *
 */
@data
public class GhostProxySwitchRemoveSpec extends DataObjectImpl {
   /**
    * The switch is identified only by its UUID string; no reference is held.
    */
   public String dvsUuid;

   private static final long serialVersionUID = 1L;
}
