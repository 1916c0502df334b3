// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.sso.client.exception;

/** The password of the user has expired. */
public class PasswordExpiredException extends SsoException {
   private static final long serialVersionUID = 1L;

   public PasswordExpiredException(String message) {
      super(message);
   }
}
