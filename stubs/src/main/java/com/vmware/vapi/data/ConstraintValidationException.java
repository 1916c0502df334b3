// Stands in for the maker's library: only what this project calls.
package com.vmware.vapi.data;

public class ConstraintValidationException extends RuntimeException {
   private static final long serialVersionUID = 1L;

   public ConstraintValidationException(String message) {
      super(message);
   }
}
