package com.vmware.vise.search.transport;

/**
 * A failed call to a manager server's query or tag service.
 */
public class QueryServiceException extends Exception {
   private static final long serialVersionUID = 1L;

   public QueryServiceException(String message, Throwable cause) {
      super(message, cause);
   }
}
