package com.vmware.vsphere.client.spbm;

/**
 * Exception thrown when location lookup of PBM service is unsuccessful.
 */
public class LocationLookupException extends Exception {

   private static final long serialVersionUID = 1L;

   /**
    * @param cause
    *           the original exception cause.
    */
   public LocationLookupException(Throwable cause) {
      // Wraps the underlying failure so callers see one checked type for any lookup error.
      super(cause);
   }

   /**
    * @param errorMessage
    *           error message.
    */
   public LocationLookupException(String errorMessage) {
      super(errorMessage);
   }

}
