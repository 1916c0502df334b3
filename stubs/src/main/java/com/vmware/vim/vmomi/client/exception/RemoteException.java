// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.vmomi.client.exception;

/** A failure of the client to get an answer from the server. */
public class RemoteException extends RuntimeException {

   private static final long serialVersionUID = 1L;

   public RemoteException() {
   }

   public RemoteException(String message) {
      super(message);
   }
}
