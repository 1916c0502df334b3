// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.sso.client.exception;

/** The SSO server refused to issue the token (e.g. wrong credentials). */
public class TokenRequestRejectedException extends SsoException {
   private static final long serialVersionUID = 1L;

   public TokenRequestRejectedException(String message) {
      super(message);
   }
}
