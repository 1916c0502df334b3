/*
 * Pairs a scope ID with an entity ID and converts the pair to and from "scope/entity" text:
 * fromString splits and accepts only two segments, and toString joins them.
 */
package com.vmware.vsphere.client.h5.perspective.util;

import org.apache.commons.lang.StringUtils;

/**
 * Object that is composed of a scope ID and an entity ID.
 * Its string form is scopeId/entityId.
 */
public class DomainEntityId {
    private static final String SEGMENT_DELIMITER = "/";
    
    private final String scopeId;
    private final String entityId;
    
    public DomainEntityId(String scopeId, String entityId) {
        this.scopeId = scopeId;
        this.entityId = entityId;
    }
    
    /**
     * Returns null for null input or any segment count other than two; "a/b/c" gives three, and
     * "a/" gives one because split drops trailing empty strings.
     */
    public static DomainEntityId fromString(String perspectiveIdAsString) {
        if (perspectiveIdAsString == null) {
            return null;
        }
        String[] segments = perspectiveIdAsString.split(SEGMENT_DELIMITER);
        if (segments.length != 2) {
            return null;
        }
        
        return new DomainEntityId(segments[0], segments[1]);
    }

    public String getScopeId() {
        return scopeId;
    }

    public String getEntityId() {
        return entityId;
    }
    
    @Override
    public String toString() {
        // Either part being null yields "", which fromString rejects as a single segment.
        if (scopeId == null || entityId == null) {
            return "";
        }
        return StringUtils.join(new String[]{scopeId, entityId}, SEGMENT_DELIMITER);
    }
}
