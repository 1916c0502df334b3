package com.vmware.vise.vim.lookup;

/**
 * The lookup service cannot be reached.
 */
public class LookupServiceConnectionException extends RuntimeException {
   private static final long serialVersionUID = 1L;

   public LookupServiceConnectionException(String message, Throwable cause) {
      super(message, cause);
   }
}
