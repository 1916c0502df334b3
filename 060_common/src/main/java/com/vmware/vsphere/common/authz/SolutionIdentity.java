package com.vmware.vsphere.common.authz;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * Common object, which provides solution's certificate and the corresponding
 * private key.
 *
 */
public interface SolutionIdentity {

   /**
    * Returns the solution user's registered certificate.
    * @return The certificate
    *
    */
   public X509Certificate getCertificate();

   /**
    * Returns the solution user's private key.
    * @return The private key
    *
    */
   public PrivateKey getPrivateKey();
}
