package com.vmware.vsphere.client.h5.autodeploy.connection.http.impl;

import com.google.common.base.Preconditions;
import com.vmware.vim.vmomi.client.http.HttpConfiguration;
import com.vmware.vim.vmomi.client.http.impl.HttpConfigurationImpl;
import com.vmware.vise.vim.commons.ssl.KeystoreService;
import com.vmware.vsphere.client.h5.autodeploy.connection.http.HttpConfigFactory;

/**
 * The default HttpConfigFactory implementation that creates a new http
 * configuration using the trust store of the keystore service on each request
 *
 */
public class HttpConfigFactoryImpl implements HttpConfigFactory {

   private final KeystoreService _keystoreService;

   public HttpConfigFactoryImpl(KeystoreService keystoreService) {
      _keystoreService = Preconditions.checkNotNull(keystoreService);
   }

   @Override
   public HttpConfiguration getHttpConfig() {

      // A new configuration is made on every call, so the key store is fetched from the keystore
      // service each time rather than cached here.
      HttpConfiguration httpConfig = new HttpConfigurationImpl();

      /*
       * set trust store here; this trust store contains the trusted
       * certificates provided by the keystore service
       */
      httpConfig.setTrustStore(_keystoreService.getKeyStore());

      return httpConfig;
   }

}
