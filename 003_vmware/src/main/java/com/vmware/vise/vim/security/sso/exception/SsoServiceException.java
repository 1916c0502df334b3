/*
 * Checked exception for a failed SSO server call, built from a message, a cause or both;
 * SsoSspiChallenge subclasses it to carry a login challenge.
 */
package com.vmware.vise.vim.security.sso.exception;

/**
 * A call of the SSO server failed.
 */
public class SsoServiceException extends Exception {
   private static final long serialVersionUID = 1L;

   public SsoServiceException(String message) {
      super(message);
   }

   /**
    * With only a cause, the message becomes the cause's toString, or null when the cause is null.
    */
   public SsoServiceException(Throwable cause) {
      super(cause);
   }

   public SsoServiceException(String message, Throwable cause) {
      super(message, cause);
   }
}
