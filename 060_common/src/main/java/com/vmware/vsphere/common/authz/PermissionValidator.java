package com.vmware.vsphere.common.authz;

import java.util.Set;

/**
 * PropertyGroupComponent that provides permission validation
 * on the server side.
 *
 */
public interface PermissionValidator {

    /**
     * Validate that a given user/group has the required
     * privileges on the objectName object.
     *
     * @param objectName Target object,  on which the privileges
     *         need to be validated.
     * @param userName Full user name, taken from the SSO token.
     * @param groupNames List of group names to which user belongs.
     * @param requiredPrivileges List of required privileges.
     * @return true if the user/group can perform the operation on
     *         the objectName target.
     * @throws RuntimeException If something unexpected happens.
     */
    public boolean validate(String objectName, String userName,
            Set<String> groupNames,
            Set<String> requiredPrivileges);
}
