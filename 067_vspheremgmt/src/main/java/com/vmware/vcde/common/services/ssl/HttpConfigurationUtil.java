package com.vmware.vcde.common.services.ssl;

import com.vmware.vim.vmomi.client.http.HttpConfiguration;
import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;

import java.security.KeyStore;

/**
 * Builds the HTTP settings of the libraries' clients.
 */
public final class HttpConfigurationUtil {

   private HttpConfigurationUtil() {
   }

   /**
    * Null arguments leave the library defaults in place.
    */
   public static HttpConfiguration createHttpConfiguration(KeyStore trustStore,
         ThumbprintVerifier thumbprintVerifier) {
      HttpConfiguration httpConfiguration = HttpConfiguration.Factory.newInstance();
      if (trustStore != null) {
         httpConfiguration.setTrustStore(trustStore);
      }
      if (thumbprintVerifier != null) {
         httpConfiguration.setThumbprintVerifier(thumbprintVerifier);
      }
      return httpConfiguration;
   }
}
