package com.vmware.vsphere.common.authz;

import com.vmware.vapi.data.DataValue;

import java.util.Map;
import java.util.Set;

/**
 * PropertyGroupComponent that provides method name to authorization privileges mapping.
 *
 */
public interface PrivilegeProvider {

    /**
     * Get privilege information for a specific method name, and an input value.
     *
     * As response authorization privileges are retrieved (by the method name)
     * and object name(s) (extracted from the input value). In case multiple
     * objects are  specified in the response, then all
     * the privileges should be verified against all the specified objects. This,
     * essentially means that then all pairs of (privilege, object) should be
     * validated by the caller.
     *
     * Note that this PropertyGroupComponent is expected to get input/privileges mapping information
     * from the corresponding extension.
     *
     * @param methodName The name of the method to get the authorization privileges.
     * @param input The data value, used to get the correct privileges. For
     *         example in the case directory tree operations, based
     *         on the system name, different sets of privileges should be returned.
     * @return Map, which defines a mapping between objects and required
     *         privileges to work with them.
     * @throws ConfigurationException If privilege information is not available.
     * @throws RuntimeException If something unexpected happens.
     */
    public Map<String, Set<String>> getPrivilegeInfo(String methodName, DataValue input)
            throws ConfigurationException;

    /**
     * Indicates whether the privilege provider is initialized successfully.
     * Means that it can operate normally, returning expected privilege
     * information.
     *
     * @return True if the PrivilegeProvider has initialized successfully, and is
     * ready to provide service.
     */
    public boolean isInitialized();
}
