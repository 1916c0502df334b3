package com.vmware.vise.util.net.ssl;

/**
 * Builds an {@link SSLConfigurationProvider}.
 */
public class SSLConfigurationProviderBuilder {
   /** Thumbprints are SHA-1 digests unless set otherwise. */
   private static final String DEFAULT_THUMBPRINT_DIGEST_ALGORITHM = "SHA-1";

   /**
    * @return a provider with the default settings
    */
   public SSLConfigurationProvider build() {
      return new SSLConfigurationProvider() {
         @Override
         public String getCertificateThumbprintDigestAlgorithm() {
            return DEFAULT_THUMBPRINT_DIGEST_ALGORITHM;
         }
      };
   }
}
