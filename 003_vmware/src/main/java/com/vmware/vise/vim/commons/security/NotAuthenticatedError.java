package com.vmware.vise.vim.commons.security;

/**
 * The current user is not (or no longer) logged in to what the call needs.
 */
public class NotAuthenticatedError extends RuntimeException {
   private static final long serialVersionUID = 1L;

   public NotAuthenticatedError() {
      super("The session is not authenticated");
   }

   public NotAuthenticatedError(String message) {
      super(message != null ? message : "The session is not authenticated");
   }
}
