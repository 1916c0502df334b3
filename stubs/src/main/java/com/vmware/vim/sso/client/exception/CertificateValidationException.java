// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.sso.client.exception;

import java.security.cert.X509Certificate;

/** The certificate of a server is not trusted; carries the certificates and the thumbprint. */
public class CertificateValidationException extends SsoException {
   private static final long serialVersionUID = 1L;

   private final X509Certificate[] certificateChain;
   private final String thumbprint;

   public CertificateValidationException(String message, X509Certificate[] certificateChain, String thumbprint) {
      super(message);
      this.certificateChain = certificateChain;
      this.thumbprint = thumbprint;
   }

   public X509Certificate[] getCertificateChain() {
      return certificateChain;
   }

   public String getThumbprint() {
      return thumbprint;
   }
}
