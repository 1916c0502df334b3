package com.vmware.vise.vim.cloudvm;

/**
 * A call of the appliance management service failed.
 */
public class CloudVmServiceException extends Exception {
   private static final long serialVersionUID = 1L;

   public CloudVmServiceException(String message) {
      super(message);
   }

   public CloudVmServiceException(String message, Throwable cause) {
      super(message, cause);
   }
}
