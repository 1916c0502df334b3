package com.vmware.vise.security;

import org.springframework.security.core.AuthenticationException;

/**
 * A login refused because the user may not use the client.
 */
public class AuthorizationException extends AuthenticationException {
   private static final long serialVersionUID = 1L;

   public AuthorizationException(String message, Throwable cause) {
      super(message, cause);
   }
}
