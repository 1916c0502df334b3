package com.vmware.vsphere.client.vcextension.common;

import com.vmware.vim.binding.vim.Extension;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reads the extensions registered with the manager servers.
 */
public interface VcExtensionManagerProxy {

   /**
    * @return the extensions of each of the servers, by server guid
    */
   Map<String, List<Extension>> getAllExtensionsForServers(Set<String> serverGuids);

   /**
    * @return the extensions of the server whose keys are in the set (those it knows)
    */
   List<Extension> getExtensionsForServer(String serverGuid, Set<String> extensionKeys);
}
