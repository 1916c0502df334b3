// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.sso.client.exception;

/** A token is not valid: not issued by the SSO server, changed, or expired. */
public class InvalidTokenException extends SsoException {
   private static final long serialVersionUID = 1L;

   public InvalidTokenException(String message) {
      super(message);
   }
}
