/*
 * Checks a user's privileges on an object by passing them to an authorization service client,
 * turning the object id into a URI and wrapping client and URI errors in AuthorizationException.
 */
package com.vmware.vsphere.common.authz.impl;

import com.vmware.cis.authorization.client.AuthorizationServiceClient;
import com.vmware.cis.authorization.client.exception.AuthorizationClientException;
import com.vmware.vsphere.common.authz.AuthorizationException;
import com.vmware.vsphere.common.authz.PermissionValidator;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Set;

public class PermissionValidatorImpl implements PermissionValidator
{
    private final AuthorizationServiceClient authzClient;

    public PermissionValidatorImpl(AuthorizationServiceClient authzClient) {
        this.authzClient = authzClient;
    }
    
    @Override
    public boolean validate(String id, String userName, Set<String> groups, Set<String> privileges)
            throws AuthorizationException {
        // A null or empty privilege set needs no check and passes without calling the service.
        if (privileges == null || privileges.isEmpty()) {
            return true;
        }
        try {
            // The id must parse as a URI; a malformed id throws instead of returning false.
            return this.authzClient.hasPrivileges(new URI(id), userName, groups, privileges);
        } catch (AuthorizationClientException e) {
            throw new AuthorizationException("Could not validate with CIS Authz service", e);
        } catch (URISyntaxException e) {
            throw new AuthorizationException("Invalid URI: " + id, e);
        }
    }
}
