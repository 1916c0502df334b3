/*
 * Unchecked exception raised when a caller's permissions cannot be validated, optionally carrying
 * the underlying failure as its cause.
 */
package com.vmware.vsphere.common.authz;

/**
 * Failure while validating a caller's permissions.
 */
public class AuthorizationException extends RuntimeException {

   private static final long serialVersionUID = 1L;

   public AuthorizationException(String message) {
      super(message);
   }

   public AuthorizationException(String message, Throwable cause) {
      super(message, cause);
   }
}
