package com.vmware.vsphere.common.authz;

import java.security.KeyStore;

/**
 * Provides a trust store, which holds the STS and the Authz server's public certificates.
 *
 */
public interface SslTrustProvider {
   /**
    * Get the keystore, which holds STS and the Authz server's public certificates.
    * @return Keystore, which stores STS and the Authz server's public certificates.
    */
   public KeyStore getTrustStore();
}
