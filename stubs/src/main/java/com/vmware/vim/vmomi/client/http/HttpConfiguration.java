// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.vmomi.client.http;

import java.security.KeyStore;

import com.vmware.vim.vmomi.client.http.impl.HttpConfigurationImpl;

/** Transport settings: trust store, thumbprint verifier, time-out. */
public interface HttpConfiguration {

   void setTrustStore(KeyStore trustStore);

   void setThumbprintVerifier(ThumbprintVerifier thumbprintVerifier);

   void setTimeoutMs(int timeoutMs);

   /** Creates configurations. */
   final class Factory {

      private Factory() {
      }

      public static HttpConfiguration newInstance() {
         return new HttpConfigurationImpl();
      }
   }
}
