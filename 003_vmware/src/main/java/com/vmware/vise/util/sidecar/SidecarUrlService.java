package com.vmware.vise.util.sidecar;

import java.net.URI;

/**
 * Builds the URLs through which outbound HTTPS calls go via the local sidecar
 * proxy, which checks the remote server's certificate.
 */
public interface SidecarUrlService {
   /** Where the sidecar takes the trusted certificates from. */
   enum CertificateAuthority {
      /** The certificate store of the platform. */
      VECS,
      /** The operating system's trusted certificates. */
      OS
   }

   /**
    * @return whether outbound calls go through the sidecar
    */
   boolean sidecarUrlsEnabled();

   /**
    * @return the URL that reaches the remote URL through the sidecar, trusting the
    *       certificate authority
    */
   URI createSidecarUrl(URI remoteUrl, CertificateAuthority certificateAuthority);

   /**
    * @return the URL that reaches the remote URL through the sidecar, trusting the
    *       certificate with the thumbprint
    */
   URI createSidecarUrlValidatedByThumbprint(URI remoteUrl, String thumbprint);
}
