package com.vmware.vcde.common.services.lookup;

import com.vmware.vim.binding.lookup.ServiceRegistration;

import java.net.URI;

/**
 * The service registrations of the local node and its federation, as the lookup service knows
 * them; handed in by the service that uses the libraries. The flags select the local URL of an
 * endpoint where the service has one, and a search of the local node only.
 */
public interface LookupManager {

   /** @return the manager server (vpxd) of this node, or null */
   ServiceRegistration.Info getLocalVpxdService(boolean useLocalUri);

   /** @return every manager server (vpxd) registered */
   ServiceRegistration.Info[] getVpxdServices(boolean useLocalUri, boolean searchLocal);

   /** @return the storage policy service, or null */
   ServiceRegistration.Info getSpbmServiceInfo(boolean useLocalUri);

   /** @return the storage policy service's endpoint */
   ServiceRegistration.Endpoint getSpbmEndPoint(ServiceRegistration.Info spbmServiceInfo, boolean useLocalUri);

   /** @return the virtual service manager, or null */
   ServiceRegistration.Info getVsmServiceInfo(boolean useLocalUri);

   /** @return the virtual service manager's endpoint */
   ServiceRegistration.Endpoint getVsmEndPoint(ServiceRegistration.Info vsmServiceInfo, boolean useLocalUri);

   /** @return the URL of the service control agent (configuration manager) */
   URI getScaUri();
}
