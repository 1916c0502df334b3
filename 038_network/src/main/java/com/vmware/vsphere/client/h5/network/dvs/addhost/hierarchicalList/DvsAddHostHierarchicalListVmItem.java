/*
 * Builds a virtual machine node of the hierarchical list under a host. The constructor requires
 * host and VM references. It marks the VM orphaned from its connection state, and then rewrites
 * the label. It picks a fault-tolerance primary icon or a plain VM icon, which raiseWarning can
 * later swap for a warning variant.
 */
package com.vmware.vsphere.client.h5.network.dvs.addhost.hierarchicalList;

import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.annotation.Dto;
import com.vmware.vsphere.client.h5.network.util.NetworkStringUtil;

@Dto
public class DvsAddHostHierarchicalListVmItem extends
        DvsAddHostHierarchicalListItem {

    /**
     * The host reference
     */
    public ManagedObjectReference hostRef;

    /**
     * The VM reference
     */
    public ManagedObjectReference vmRef;

    /**
     * The number of vNics of this vm
     */
    public int nicCount = 0;

    /**
     * Whether the portgroup of any nic assigned to this
     * VM has been changed.
     */
    public boolean isReassigned = false;

    /**
     * Whether the VM is orphaned.
     */
    public boolean isOrphaned;

    /**
     * Name of CSS icon class to display
     */
    public String iconClass;

    /**
     * Swaps the icon for its warning form. The primary FT icon becomes the primary FT warning
     * icon, every other non-null icon becomes the plain VM warning icon, and a null icon is left
     * unchanged.
     */
    public void raiseWarning() {
        if (iconClass == null) {
            return;
        }

        if ("network-lib-ui-icon-vmPrimaryFt".equals(iconClass)) {
            iconClass = "network-lib-ui-icon-vmPrimaryFtWarning";
        } else {
            iconClass = "network-lib-ui-icon-vmWarning";
        }
    }

    public DvsAddHostHierarchicalListVmItem(String label,
            String id,
            String parentId,
            ManagedObjectReference hostRef,
            ManagedObjectReference vmRef,
            VirtualMachine.ConnectionState connectionState,
            boolean isPrimaryFt) {
        super(label, id, parentId);

        if (hostRef == null) {
            throw new IllegalArgumentException("hostRef cannot be null");
        }

        this.hostRef = hostRef;

        if (vmRef == null) {
            throw new IllegalArgumentException("vmRef cannot be null");
        }

        this.vmRef = vmRef;

        // A null connection state counts as not orphaned.
        isOrphaned = (connectionState != null && VirtualMachine.ConnectionState.orphaned
                .equals(connectionState));
        if (isOrphaned) {
            // Overwrites the label that the base class already checked with the orphanedVm string,
            // formatted with the original label as its argument.
            this.label = NetworkStringUtil.getString("orphanedVm", label);
        }

        iconClass = isPrimaryFt ? "network-lib-ui-icon-vmPrimaryFt" : "network-lib-ui-icon-vm";
    }
}
