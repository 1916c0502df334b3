package com.vmware.vsphere.client.sms.impl;

/**
 * Exception thrown when the location of the SMS service cannot be determined.
 */
public class LocationLookupException extends Exception {

   private static final long serialVersionUID = 1L;

   /**
    * @param errorMessage
    *           error message.
    */
   public LocationLookupException(String errorMessage) {
      super(errorMessage);
   }

   /**
    * @param cause
    *           the original exception cause.
    */
   public LocationLookupException(Throwable cause) {
      super(cause);
   }
}
