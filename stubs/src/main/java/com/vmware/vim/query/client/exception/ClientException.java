// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.query.client.exception;

/** A query service call failed. */
public class ClientException extends RuntimeException {
   private static final long serialVersionUID = 1L;

   public ClientException(String message, Throwable cause) {
      super(message, cause);
   }
}
