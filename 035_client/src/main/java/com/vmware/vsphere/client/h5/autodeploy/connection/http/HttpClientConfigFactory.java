package com.vmware.vsphere.client.h5.autodeploy.connection.http;

import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;
import com.vmware.vise.vim.commons.vcservice.VcService;

/**
 * A factory for creating HttpClientConfiguration for a given VcService
 *
 */
public interface HttpClientConfigFactory {

   /**
    * @param vcService the vcService to get the http client configuration for.
    *
    * @return an HttpClientConfiguration that is configured for the given
    *         vcService
    */
   HttpClientConfiguration getHttpClientConfig(VcService vcService);

}
