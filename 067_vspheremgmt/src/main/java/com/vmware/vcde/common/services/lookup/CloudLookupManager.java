package com.vmware.vcde.common.services.lookup;

import com.vmware.vim.binding.lookup.ServiceRegistration;

/**
 * The registrations of manager servers linked to this one beyond its own lookup service; handed
 * in by the service that uses the libraries.
 */
public interface CloudLookupManager {

   /** @return whether the server is a manager linked to this one */
   boolean isLinkedVc(String serverGuid);

   /** @return the registration of the server's service of that type, or null */
   ServiceRegistration.Info getService(String serverGuid, String serviceType);
}
