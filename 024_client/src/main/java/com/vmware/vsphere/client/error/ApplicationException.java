package com.vmware.vsphere.client.error;

/**
 * An error whose message is meant for the user as it is: the error report page shows it instead of
 * a stack trace.
 */
public class ApplicationException extends RuntimeException {

   private static final long serialVersionUID = 1L;

   public ApplicationException(String message) {
      super(message);
   }
}
