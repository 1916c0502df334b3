package com.vmware.vsphere.client.autodeploy.connection.impl;

import com.google.common.base.Preconditions;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vsphere.client.autodeploy.connection.EndpointLocator;
import com.vmware.vsphere.client.autodeploy.connection.http.HttpClientConfigFactory;

import java.net.URI;

/**
 * VMOMI client factory that creates clients for given service instances.
 * Each client is tied to the corresponding instance.
 */
public class VmomiClientFactory {

   private EndpointLocator _endpointLocator;
   private Class<?> _versionClass;
   private HttpClientConfigFactory _httpClientConfig;

   public VmomiClientFactory(EndpointLocator endpointLocator, Class<?> versionClass,
         HttpClientConfigFactory httpClientConfig) {

      _endpointLocator = Preconditions.checkNotNull(endpointLocator);
      _versionClass = Preconditions.checkNotNull(versionClass);
      _httpClientConfig = Preconditions.checkNotNull(httpClientConfig);
   }

   /**
    * Creates and initializes VMOMI client with the corresponding configuration.
    *
    * @param vcService service to use when creating client.
    * @return initialized VMOMI client.
    */
   public Client createClient(VcService vcService) {
      // Each call builds a new client. Reuse happens only in the caching subclass.
      URI endpoint = _endpointLocator.getEndpoint(vcService);
      // The locators shown can return null, and that value is passed on to the client as it is.
      HttpClientConfiguration httpConfig = _httpClientConfig.getHttpClientConfig(vcService);
      // The version class fixes the version namespace for every client this factory creates.
      Client vmomiClient = Client.Factory.createClient(endpoint, _versionClass, httpConfig);
      return vmomiClient;
   }
}
