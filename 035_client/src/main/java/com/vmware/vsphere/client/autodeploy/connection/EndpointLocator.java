package com.vmware.vsphere.client.autodeploy.connection;

import com.vmware.vise.vim.commons.vcservice.VcService;

import java.net.URI;

/**
 * Used to locate the vmomi service based on provided VcService.
 *
 ***/
public interface EndpointLocator {
   /**
    * Obtains VMOMI service URL.
    *
    ** @param vcService required to locate the VMOMI service
    **
    ** @return the URL to the VMOMI service
    */
   URI getEndpoint(VcService vcService);
}
