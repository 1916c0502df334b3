package com.vmware.vsphere.client.h5.network.backend;

import com.vmware.vim.binding.vim.dvs.DistributedVirtualSwitchManager;

/**
 * Manages access to DistributedVirtualSwitchManager instances.
 */
public interface DistributedVirtualSwitchManagerFactory {

   /**
    * Gets the DistributedVirtualSwitchManager.
    *
    * @param serviceGuid
    *           represents the associated vcService
    * @return the DistributedVirtualSwitchManager instance
    */
   DistributedVirtualSwitchManager getDistributedVirtualSwitchManager(String serviceGuid);
}
