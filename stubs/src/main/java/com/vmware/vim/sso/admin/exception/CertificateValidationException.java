// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.sso.admin.exception;

/** The certificate of the SSO administration server is not trusted. */
public class CertificateValidationException extends RuntimeException {
   private static final long serialVersionUID = 1L;

   public CertificateValidationException(String message) {
      super(message);
   }
}
