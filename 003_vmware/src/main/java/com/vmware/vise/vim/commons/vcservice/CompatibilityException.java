package com.vmware.vise.vim.commons.vcservice;

/**
 * The compatibility of the client with a manager server could not be told.
 */
public class CompatibilityException extends Exception {
   private static final long serialVersionUID = 1L;

   public CompatibilityException(String message) {
      super(message);
   }

   public CompatibilityException(String message, Throwable cause) {
      super(message, cause);
   }
}
