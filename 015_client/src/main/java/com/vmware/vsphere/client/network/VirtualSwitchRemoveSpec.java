package com.vmware.vsphere.client.network;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.host.NetworkConfig;
import com.vmware.vise.core.model.data;

/**
 * Data object used for removing host virtual adapters and/or virtual switches.
 */
@data
public class VirtualSwitchRemoveSpec extends DataObjectImpl {
   private static final long serialVersionUID = 1L;

   public String switchId;
   /**
    * Carries a NetworkConfig alongside switchId so virtual adapters can be removed in the same
    * request.
    */
   public NetworkConfig networkConfig;
}
