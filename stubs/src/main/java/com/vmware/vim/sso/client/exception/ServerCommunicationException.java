// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.sso.client.exception;

/** The SSO server could not be reached. */
public class ServerCommunicationException extends SsoException {
   private static final long serialVersionUID = 1L;

   public ServerCommunicationException(String message) {
      super(message);
   }
}
