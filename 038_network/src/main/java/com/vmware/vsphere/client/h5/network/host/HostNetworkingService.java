package com.vmware.vsphere.client.h5.network.host;

import com.vmware.vim.binding.vim.host.NetworkSystem;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Service which returns information for the networking capabilities of a ESX host
 * 
 */
public interface HostNetworkingService {
   /**
    * Return the networking system of a host.
    * 
    * @param hostSystemRef
    *           ManagedObjectReference of the host
    * @return the networking system of the host
    * @throws Exception
    */
   NetworkSystem getNetworkSystem(ManagedObjectReference hostSystemRef) throws Exception;
}
