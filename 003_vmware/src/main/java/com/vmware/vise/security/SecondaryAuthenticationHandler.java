package com.vmware.vise.security;

/**
 * A handler that runs after the primary one has authenticated the user, e.g. to
 * log the user in to further servers. Its failures do not end the login unless
 * it throws an authentication exception.
 */
public interface SecondaryAuthenticationHandler extends AuthenticationHandler {
}
