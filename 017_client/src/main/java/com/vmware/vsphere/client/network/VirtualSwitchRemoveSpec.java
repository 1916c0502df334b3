package com.vmware.vsphere.client.network;

import com.vmware.vim.binding.vim.host.NetworkConfig;

/**
 * Data for removing a virtual switch
 */
public class VirtualSwitchRemoveSpec {
   public String switchId;
   /**
    * Carries a full NetworkConfig along with the id of the switch being removed.
    */
   public NetworkConfig networkConfig;
}
