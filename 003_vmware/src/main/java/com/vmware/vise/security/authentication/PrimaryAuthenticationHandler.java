package com.vmware.vise.security.authentication;

import com.vmware.vise.security.AuthenticationHandler;

/**
 * The handler that establishes who the user is; the login fails when it fails.
 */
public interface PrimaryAuthenticationHandler extends AuthenticationHandler {
}
