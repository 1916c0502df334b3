// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.vmomi.core.exception;

/** The package given to the VMODL context is already loaded. */
public class VmodlAlreadyLoadedException extends RuntimeException {

   private static final long serialVersionUID = 1L;

   public VmodlAlreadyLoadedException(String message) {
      super(message);
   }
}
