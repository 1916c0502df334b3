package com.vmware.vise.util.session;

/**
 * Thrown when session data is to be stored but the current thread has neither a
 * client nor an HTTP session to hold it.
 */
public class SessionDataContainerMissingException extends IllegalStateException {
   private static final long serialVersionUID = 1L;

   public SessionDataContainerMissingException(String message) {
      super(message);
   }
}
