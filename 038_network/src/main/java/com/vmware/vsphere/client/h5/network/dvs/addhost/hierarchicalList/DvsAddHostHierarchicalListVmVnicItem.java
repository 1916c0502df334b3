/*
 * Builds the node for one network adapter of a virtual machine. It holds the adapter key, the VM
 * and host references, the source and destination portgroups and the VM config change version. A
 * missing source portgroup keeps the default text and turns on a warning flag and a warning icon.
 */
package com.vmware.vsphere.client.h5.network.dvs.addhost.hierarchicalList;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.annotation.Dto;
import com.vmware.vsphere.client.h5.network.util.NetworkStringUtil;

@Dto
public class DvsAddHostHierarchicalListVmVnicItem extends
        DvsAddHostHierarchicalListItem {

    /**
     * The nic key
     */
    public int key;

    /**
     * The data reference
     */
    public ManagedObjectReference vmRef;
    public ManagedObjectReference hostRef;

    /**
     * Icon for the item
     */
    public String iconClass = "network-lib-ui-icon-physicalAdapter";

    public String sourcePortgroup = NetworkStringUtil.getString("na");

    public boolean showWarning = false;

    public String changeVersion;

    /**
     * The destination text starts as the do-not-migrate label, and destinationPortgroupRef stays
     * null until a caller sets it.
     */
    public String destinationPortgroup = NetworkStringUtil.getString("SelectVirtualMachinesPage.doNotMigrateLabel");

    /**
     * Target portgroup
     */
    public ManagedObjectReference destinationPortgroupRef;

    public DvsAddHostHierarchicalListVmVnicItem(String label,
            String id,
            String parentId,
            int key,
            ManagedObjectReference vmRef,
            ManagedObjectReference hostRef,
            String vnicSourcePortgroup,
            String changeVersion) {

        super(label, id, parentId);

        this.key = key;

        if (vmRef == null) {
            throw new IllegalArgumentException("vmRef cannot be null");
        }
        this.vmRef = vmRef;
        if (hostRef == null) {
            throw new IllegalArgumentException("hostRef cannot be null");
        }
        this.hostRef = hostRef;

        // With a null source portgroup, sourcePortgroup keeps its default value, showWarning
        // becomes true and the icon becomes the nic warning icon.
        if (vnicSourcePortgroup != null) {
            sourcePortgroup = vnicSourcePortgroup;
        } else {
            showWarning = true;
            iconClass = "network-lib-ui-icon-nicWarning";
        }

        this.changeVersion = changeVersion;

    }

}
