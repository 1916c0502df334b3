/*
 * Builds a grouping node of the hierarchical list whose label is the local or foreign category
 * text, chosen by the isOnThisSwitch flag it also keeps.
 */
package com.vmware.vsphere.client.h5.network.dvs.addhost.hierarchicalList;

import com.vmware.vise.core.model.annotation.Dto;
import com.vmware.vsphere.client.h5.network.util.NetworkStringUtil;

@Dto
public class DvsAddHostHierarchicalListGroupingItem extends
        DvsAddHostHierarchicalListItem {

    public boolean isOnThisSwitch;

    public DvsAddHostHierarchicalListGroupingItem(
            boolean isOnThisSwitch,
            String id,
            String parentId) {
        // The base constructor rejects a null or empty label, so a missing category string throws
        // IllegalArgumentException here.
        super(isOnThisSwitch ? NetworkStringUtil.getString("SelectPhysicalAdaptersPage.localCategory")
                : NetworkStringUtil.getString("SelectPhysicalAdaptersPage.foreignCategory"),
                id,
                parentId);

        this.isOnThisSwitch = isOnThisSwitch;
    }

}
