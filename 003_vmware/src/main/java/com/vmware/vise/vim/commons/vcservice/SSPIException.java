package com.vmware.vise.vim.commons.vcservice;

/**
 * The Windows session (SSPI) login to a manager server failed.
 */
public class SSPIException extends Exception {
   private static final long serialVersionUID = 1L;

   public SSPIException(String message, Throwable cause) {
      super(message, cause);
   }
}
