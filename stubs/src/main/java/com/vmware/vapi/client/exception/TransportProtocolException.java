// Stands in for the maker's library: only what this project calls.
package com.vmware.vapi.client.exception;

/** The transport of a call failed. */
public class TransportProtocolException extends RuntimeException {
   private static final long serialVersionUID = 1L;

   public TransportProtocolException(String message, Throwable cause) {
      super(message, cause);
   }
}
