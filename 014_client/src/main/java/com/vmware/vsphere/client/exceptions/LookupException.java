package com.vmware.vsphere.client.exceptions;

/**
 * A look-up in the component manager failed.
 */
public class LookupException extends RuntimeException {

   private static final long serialVersionUID = 1L;

   public LookupException(String message) {
      super(message);
   }

   public LookupException(String message, Throwable cause) {
      super(message, cause);
   }
}
