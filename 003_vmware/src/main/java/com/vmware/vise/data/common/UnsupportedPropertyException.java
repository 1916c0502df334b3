package com.vmware.vise.data.common;

/**
 * Thrown by a property getter for a property it does not serve after all; the data service then
 * leaves the property out without reporting an error.
 */
public class UnsupportedPropertyException extends RuntimeException {
   private static final long serialVersionUID = 1L;

   public UnsupportedPropertyException() {
   }

   public UnsupportedPropertyException(String message) {
      super(message);
   }
}
