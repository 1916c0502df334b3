// Stands in for the maker's library: only what this project calls.
package com.vmware.cis.authorization.client.exception;

/** The authorization service could not be used. */
public class AuthorizationClientException extends RuntimeException {
   private static final long serialVersionUID = 1L;

   public AuthorizationClientException(String message, Throwable cause) {
      super(message, cause);
   }
}
