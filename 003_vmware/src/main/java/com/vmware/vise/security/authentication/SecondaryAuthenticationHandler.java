package com.vmware.vise.security.authentication;

/**
 * A handler that runs after the primary one (see
 * {@link com.vmware.vise.security.SecondaryAuthenticationHandler}).
 */
public interface SecondaryAuthenticationHandler
      extends com.vmware.vise.security.SecondaryAuthenticationHandler {
}
