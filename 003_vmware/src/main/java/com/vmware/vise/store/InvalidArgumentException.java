package com.vmware.vise.store;

/**
 * An argument that the operation cannot accept.
 */
public class InvalidArgumentException extends RuntimeException {
   private static final long serialVersionUID = 1L;

   public InvalidArgumentException(String message) {
      super(message);
   }
}
