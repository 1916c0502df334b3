package com.vmware.vise.vim.cm;

/**
 * The component manager cannot be reached.
 */
public class ComponentManagerConnectionException extends RuntimeException {
   private static final long serialVersionUID = 1L;

   public ComponentManagerConnectionException(String message, Throwable cause) {
      super(message, cause);
   }
}
