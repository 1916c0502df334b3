package com.vmware.vsphere.client.autodeploy.connection.http;

import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;
import com.vmware.vise.vim.commons.vcservice.VcService;

/**
 * Small SPI for creating {@link HttpClientConfiguration} object.
 * 
 ***/
public interface HttpClientConfigFactory {

   /**
    * Obtains the configuration object needed to make secure
    * http/https connection to the DRE VMOMI server.
    * 
    ** @param vcService
    **        The VC service required to obtain authentication information based
    *         on the service GUID.
    **
    ** @return the http/https client configuration
    */
   HttpClientConfiguration getHttpClientConfig(VcService vcService);
}
