package com.vmware.vsphere.client.h5.network.dvs.addhost.hierarchicalList;

import com.vmware.vise.core.model.annotation.Dto;
import com.vmware.vise.util.StringUtil;

/**
 * Base class used in the ui to represent data
 * in the hierarchical list
 * which is used in "Add / Manage Hosts"
 * wizard
 */
@Dto
public class DvsAddHostHierarchicalListItem {
    /**
     * The required text for the item
     */
    public String label;

    /**
     * A unique identifier for the item
     */
    public String id;

    /**
     * Will point to the parent item
     */
    public String parentId;

    /**
     * Provide type information
     */
    public String type;

    /**
     * Subclasses pass through here first, so their own argument checks run only after label and id
     * have passed. parentId is not validated and may be null.
     */
    public DvsAddHostHierarchicalListItem(String label, String id,
            String parentId) {

        // This is set before validation and uses the runtime subclass name, so a pnic item reports
        // "DvsAddHostHierarchicalListPnicItem" rather than the base name.
        type = getClass().getSimpleName();

        if (StringUtil.isNullOrEmpty(label)) {
            throw new IllegalArgumentException("label cannot be null or empty!");
        }

        if (StringUtil.isNullOrEmpty(id)) {
            throw new IllegalArgumentException("id cannot be null or empty!");
        }

        this.label = label;
        this.id = id;
        this.parentId = parentId;

    }
}
