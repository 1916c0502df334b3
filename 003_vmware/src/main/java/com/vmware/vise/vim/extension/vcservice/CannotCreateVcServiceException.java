package com.vmware.vise.vim.extension.vcservice;

/**
 * The connection to a VC could not be made.
 */
public class CannotCreateVcServiceException extends Exception {
   private static final long serialVersionUID = 1L;

   public CannotCreateVcServiceException(String message, Throwable cause) {
      super(message, cause);
   }
}
