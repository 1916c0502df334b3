package com.vmware.vcde.common.services.lookup;

import com.vmware.vim.binding.lookup.ServiceRegistration;

/**
 * Finds the endpoints of the services of any manager server of the federation; handed in by the
 * service that uses the libraries.
 */
public interface GlobalLookupManager {

   /** @return the endpoint of that type of the content library service of the server */
   ServiceRegistration.Endpoint getClsServiceEndpoint(String vcServerGuid, String endpointType);
}
