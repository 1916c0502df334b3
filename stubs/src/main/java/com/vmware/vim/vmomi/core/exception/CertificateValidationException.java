// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.vmomi.core.exception;

import java.security.cert.X509Certificate;

/** The certificate of a server could not be verified; carries its thumbprint. */
public class CertificateValidationException extends RuntimeException {

   private static final long serialVersionUID = 1L;

   private final X509Certificate[] certificateChain;
   private final String thumbprint;

   public CertificateValidationException(String message, X509Certificate[] certificateChain, String thumbprint) {
      super(message);
      this.certificateChain = certificateChain;
      this.thumbprint = thumbprint;
   }

   public String getThumbprint() {
      return thumbprint;
   }
}
