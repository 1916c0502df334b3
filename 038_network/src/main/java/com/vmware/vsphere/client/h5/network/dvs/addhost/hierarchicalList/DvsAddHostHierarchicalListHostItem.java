/*
 * Builds the host node of the hierarchical list: the base class checks label and id, and this
 * constructor requires a host reference and picks the icon by host membership.
 */
package com.vmware.vsphere.client.h5.network.dvs.addhost.hierarchicalList;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class DvsAddHostHierarchicalListHostItem extends
        DvsAddHostHierarchicalListItem {
    /**
     * The host reference
     */
    public ManagedObjectReference hostRef;

    public String iconClass;

    public DvsAddHostHierarchicalListHostItem(String label, String id,
            String parentId, ManagedObjectReference hostRef,
            boolean isMemberHost) {
        super(label, id, parentId);

        if (hostRef == null) {
            throw new IllegalArgumentException("hostRef cannot be null");
        }

        this.hostRef = hostRef;

        // A member host gets the plain host icon, and any other host gets the add-host icon.
        if (isMemberHost) {
            iconClass = "network-lib-ui-icon-host";
        } else {
            iconClass = "network-lib-ui-icon-hostAdd";
        }
    }
}
