package com.vmware.vsphere.client.h5.autodeploy.connection;

import com.vmware.vise.vim.commons.vcservice.VcService;

import java.net.URI;

/**
 * Gets the service endpoint for a given VcService.
 */
public interface EndpointLocator {

   /**
    * Return endpoint for a given VcService
    *
    * @param vcService the VcService to locate the endpoint for
    * @return the endpoint URI
    */
   URI getEndpoint(VcService vcService);
}
