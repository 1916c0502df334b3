/*
 * Records one parameter's privileges together with where its resource type comes from: a fixed
 * type name, or the name of a field in the parameter's structure that holds it.
 */
package com.vmware.vsphere.common.authz.impl;

import com.vmware.vapi.data.StructValue;

import java.util.Set;

class ParamPrivilegeInfo {

    private final String paramName;
    private final String resourceType;
    private final String resourceTypeHolder;
    private final Set<String> privileges;

    public ParamPrivilegeInfo(String paramName, String resourceType,
            String resourceTypeHolder, Set<String> privileges) {
        // Exactly one source must be set; these checks run only with assertions enabled.
        assert ((resourceType != null) ^ (resourceTypeHolder != null)) :
            "Exactly one of the arguments resourceType and resourceTypeHolder must not be null";
        assert paramName != null : "Missing required paramName argument";
        assert privileges != null : "Privileges are required";
        this.paramName = paramName;
        this.resourceType = resourceType;
        this.resourceTypeHolder = resourceTypeHolder;
        this.privileges = privileges;
    }

    public String getParamName() {
        return paramName;
    }

    public String getActualResourceType(StructValue structure) {
        if (this.resourceType != null) {
            return this.resourceType;
        }
        // No fixed type, so the type is read from the holder field of the passed structure.
        return structure.getString(this.resourceTypeHolder);
    }

    public Set<String> getPrivileges() {
        return privileges;
    }
}
