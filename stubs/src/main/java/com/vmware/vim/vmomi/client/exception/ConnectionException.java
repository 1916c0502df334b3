// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.vmomi.client.exception;

/** A failure of the client to get an answer from the server. */
public class ConnectionException extends RemoteException {

   private static final long serialVersionUID = 1L;

   public ConnectionException() {
   }

   public ConnectionException(String message, Throwable cause) {
      super(message);
      initCause(cause);
   }
}
