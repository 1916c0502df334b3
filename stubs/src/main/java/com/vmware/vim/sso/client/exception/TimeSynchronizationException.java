// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.sso.client.exception;

/** The clocks of the client and the SSO server are too far apart. */
public class TimeSynchronizationException extends SsoException {
   private static final long serialVersionUID = 1L;

   public TimeSynchronizationException(String message) {
      super(message);
   }
}
