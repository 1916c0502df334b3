// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.vmomi.client.common;

import com.vmware.vim.vmomi.client.exception.RemoteException;

/** The server answered with an HTTP status the client did not expect. */
public class UnexpectedStatusCodeException extends RemoteException {

   private static final long serialVersionUID = 1L;

   private final int statusCode;

   public UnexpectedStatusCodeException(int statusCode, String message) {
      super(message);
      this.statusCode = statusCode;
   }

   public int getStatusCode() {
      return statusCode;
   }
}
