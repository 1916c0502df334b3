package com.vmware.vise.security.spring;

import org.springframework.security.core.AuthenticationException;

/**
 * A refused login; the message says why (it is what the login page shows).
 */
public class DefaultAuthenticationException extends AuthenticationException {
   private static final long serialVersionUID = 1L;

   public DefaultAuthenticationException(String message, Throwable cause) {
      super(message, cause);
   }
}
