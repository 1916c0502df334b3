/*
 * Wraps a map from object type to object scope; the setter stores the caller's map and the getter
 * returns that same map, so changes through either are shared.
 */
package com.vmware.h5.sdk.plugin.migration.model;

import com.vmware.vise.plugin.manifest.model.object.ObjectScope;
import com.vmware.vise.plugin.manifest.model.object.ObjectType;

import java.util.Map;

public class ObjectScopes {
    private Map<ObjectType, ObjectScope> objectScopesMap;

    public Map<ObjectType, ObjectScope> getObjectScopesMap() {
        return objectScopesMap;
    }

    public void setObjectScopesMap(Map<ObjectType, ObjectScope> objectScopesMap) {
        this.objectScopesMap = objectScopesMap;
    }
}
