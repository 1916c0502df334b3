// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.sso.client.exception;

/** An error of the SSO server or client. */
public class SsoException extends RuntimeException {
   private static final long serialVersionUID = 1L;

   public SsoException(String message) {
      super(message);
   }

   public SsoException(String message, Throwable cause) {
      super(message, cause);
   }
}
