// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.vmomi.client.http.impl;

import java.security.KeyStore;

import com.vmware.vim.vmomi.client.http.HttpConfiguration;
import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;

/** Implementation of {@link HttpConfiguration}. */
public class HttpConfigurationImpl implements HttpConfiguration {

   private KeyStore trustStore;
   private ThumbprintVerifier thumbprintVerifier;
   private int timeoutMs;

   @Override
   public void setTrustStore(KeyStore trustStore) {
      this.trustStore = trustStore;
   }

   @Override
   public void setThumbprintVerifier(ThumbprintVerifier thumbprintVerifier) {
      this.thumbprintVerifier = thumbprintVerifier;
   }

   @Override
   public void setTimeoutMs(int timeoutMs) {
      this.timeoutMs = timeoutMs;
   }

   public KeyStore getTrustStore() {
      return trustStore;
   }

   public ThumbprintVerifier getThumbprintVerifier() {
      return thumbprintVerifier;
   }
}
