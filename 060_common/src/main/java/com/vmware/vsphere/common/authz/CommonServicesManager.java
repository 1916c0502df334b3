package com.vmware.vsphere.common.authz;

/**
 * PropertyGroupComponent that serves as an
 * aggregator of all common services (thus the name).
 */
public interface CommonServicesManager {

    /**
     * Get the privilege provider, that provides method name to
     * authorization privileges mapping.
     *
     * @return Privilege Provider.
     */
    public PrivilegeProvider getPrivilegeProvider();

    /**
     * Get the permission validator, used to verify
     * whether the given user/group has the required privileges
     * on the target object.
     * @return Permission Validator object.
     */
    public PermissionValidator getPermissionValidator();

    /**
     * Retrieve the health status of this PropertyGroupComponent.
     *
     * @return Health status object.
     */
    public HealthStatus getHealthStatus();
}
