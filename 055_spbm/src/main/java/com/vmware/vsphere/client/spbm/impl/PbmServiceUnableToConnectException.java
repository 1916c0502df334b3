package com.vmware.vsphere.client.spbm.impl;

/**
 * Exception thrown from PbmService implementations when attempting to get
 * contents of a SMS service fails.
 */
public class PbmServiceUnableToConnectException extends Exception {
   private static final long serialVersionUID = 1L;

   /**
    * Carries only the underlying failure as its cause, with no message of its own.
    */
   public PbmServiceUnableToConnectException(Throwable cause) {
      super(cause);
   }
}
