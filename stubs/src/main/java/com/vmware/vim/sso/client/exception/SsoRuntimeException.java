// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.sso.client.exception;

/** An unexpected error of the SSO client. */
public class SsoRuntimeException extends RuntimeException {
   private static final long serialVersionUID = 1L;

   public SsoRuntimeException(String message) {
      super(message);
   }

   public SsoRuntimeException(String message, Throwable cause) {
      super(message, cause);
   }
}
