package com.vmware.vsphere.client.h5.autodeploy.connection.http;

import com.vmware.vim.vmomi.client.http.HttpConfiguration;

/**
 * A factory for creating HttpConfiguration for Vmomi usage
 *
 * We assume that this configuration will be the same among all services. If
 * there is a specific AutoDeploy service that would require a specific http
 * configuration like a different TrustStore with special trusted self-signed
 * certificates (registerd exactly for this service), this design should be
 * changed in order to support it with all its features - ability to create http
 * clients for other services and servers and still to have the configuration
 * loaded only once (for all services and clients)
 *
 */
public interface HttpConfigFactory {

   /**
    * @return an HttpConfiguration that can be used for all AutoDeploy services
    *         on http layer
    */
   HttpConfiguration getHttpConfig();

}
