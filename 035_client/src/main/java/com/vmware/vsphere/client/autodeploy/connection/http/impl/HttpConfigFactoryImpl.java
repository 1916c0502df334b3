/*
 * Builds a new HTTP configuration on each call, with its trust store taken from the injected
 * keystore service, for HTTPS connections.
 */
package com.vmware.vsphere.client.autodeploy.connection.http.impl;

import com.google.common.base.Preconditions;
import com.vmware.vim.vmomi.client.http.HttpConfiguration;
import com.vmware.vim.vmomi.client.http.impl.HttpConfigurationImpl;
import com.vmware.vise.vim.commons.ssl.KeystoreService;
import com.vmware.vsphere.client.autodeploy.connection.http.HttpConfigFactory;

import java.security.KeyStore;

/**
 * Default implementation for {@link HttpConfigFactory}.
 *
 ***/
public class HttpConfigFactoryImpl implements HttpConfigFactory {

   private final KeystoreService _keystoreService;


   /**
    ** Constructor.
    *
    ** @param keystoreService
    *        the service which has the keystores used for HTTPS connection
    */
   public HttpConfigFactoryImpl(KeystoreService keystoreService) {
      // Null is rejected here, so getHttpConfig can use the service without a check.
      _keystoreService = Preconditions.checkNotNull(keystoreService);

   }


   /**
    * {@inheritDoc}
    */
   @Override
   public HttpConfiguration getHttpConfig() {
      HttpConfiguration httpConfig = new HttpConfigurationImpl();

      // The keystore is read from the service on every call, not held by this factory.
      KeyStore trustStore = _keystoreService.getKeyStore();
      // Only the trust store is set; every other setting keeps its HttpConfigurationImpl default.
      httpConfig.setTrustStore(trustStore);

      return httpConfig;
   }

}
