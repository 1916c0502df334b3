// Stands in for the maker's library: only what this project calls.
package com.vmware.vapi.client.exception;

/** The TLS handshake of a call failed. */
public class SslException extends RuntimeException {
   private static final long serialVersionUID = 1L;

   public SslException(String message, Throwable cause) {
      super(message, cause);
   }
}
