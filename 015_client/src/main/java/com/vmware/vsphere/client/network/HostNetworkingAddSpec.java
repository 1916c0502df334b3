package com.vmware.vsphere.client.network;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.host.NetworkConfig;
import com.vmware.vise.core.model.data;

/**
 * Data object used for adding host virtual adapters and/or virtual switches.
 */
@data
public class HostNetworkingAddSpec extends DataObjectImpl {
   private static final long serialVersionUID = 1L;

   public NetworkConfig networkConfig;
   /**
    * The vmkernel settings travel beside the NetworkConfig; either stays null unless set.
    */
   public VmkernelSettingsSpec vmkernelSettingsSpec;
}
