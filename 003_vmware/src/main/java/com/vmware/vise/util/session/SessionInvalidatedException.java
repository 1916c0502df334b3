package com.vmware.vise.util.session;

/**
 * Thrown when session data is accessed through an HTTP session that was
 * invalidated, e.g. by a logout.
 */
public class SessionInvalidatedException extends IllegalStateException {
   private static final long serialVersionUID = 1L;

   public SessionInvalidatedException(String message, Throwable cause) {
      super(message, cause);
   }
}
