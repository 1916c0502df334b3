// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.query.client.exception;

/** Input does not pass validation. */
public class ValidationException extends ClientException {
   private static final long serialVersionUID = 1L;

   public ValidationException(String message) {
      super(message, null);
   }
}
