package com.vmware.vsphere.client.spbm;

/**
 * Exception thrown when instance of {@link PbmService} cannot be
 * created or retrieved.
 */
public class PbmServiceUnableToConnect extends Exception {
   /**
    * Fixed serial version; change it only if the serialized form of this exception changes.
    */
   private static final long serialVersionUID = 1L;

   /**
    * @param cause original exception
    */
   public PbmServiceUnableToConnect(Throwable cause) {
      super(cause);
   }

   /**
    * @param errorMessage error message
    */
   public PbmServiceUnableToConnect(String errorMessage) {
      super(errorMessage);
   }
}
