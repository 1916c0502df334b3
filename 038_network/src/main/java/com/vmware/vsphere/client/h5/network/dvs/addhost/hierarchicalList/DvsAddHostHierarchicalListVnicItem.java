package com.vmware.vsphere.client.h5.network.dvs.addhost.hierarchicalList;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.annotation.Dto;
import com.vmware.vise.util.StringUtil;
import com.vmware.vsphere.client.h5.network.util.NetworkStringUtil;

@Dto
public class DvsAddHostHierarchicalListVnicItem extends
        DvsAddHostHierarchicalListItem {

    /**
     * The device of the vnic, e.g. vmk0. This property is made a string object
     * so that ordering would work as expected.
     */
    public String device;

    /**
     * The switch which is currently using this vnic
     */
    public String inUseBySwitch;

    /**
     * Whether the vnic is on a standard switch.
     */
    public boolean isStandardSwitch;
    public boolean isOpaqueSwitch;

    /**
     * Is the vnic on the management stack of the host or it's used for HA &FT
     * purposes.
     */
    public boolean isOnManagementStack;

    /**
     * Current portgroup of the vnic.
     */
    public String sourcePortgroup;

    /**
     * If not null, sourcePortgroup represents a distributed portgroup and this
     * is its reference.
     */
    public ManagedObjectReference portgroupRef;

    /**
     * True, if vnic source portgroup is a standard portgroup. False, if it is a
     * distributed portgroup.
     */
    public boolean isStandardPortgroup;

    /**
     * Target portgroup
     */
    public String destinationPortgroup = NetworkStringUtil.getString("SelectVirtualAdaptersPage.doNotMigrateLabel");

    /**
     * The data references
     */
    public String onThisSwitchItemId;

    /**
     * Icon for the item
     */
    public String iconClass = "network-lib-ui-icon-virtualAdapter";

    /**
     * Used to determine where to move the item in the hierarchical list
     */
    public int orderInList;

    /**
     * The host of the vnic.
     */
    public ManagedObjectReference hostRef;

    /**
     * isStandardPortgroup is a Boolean but the field is a primitive. Passing null throws a
     * NullPointerException when it is unboxed on assignment, after all the string checks have
     * passed.
     */
    public DvsAddHostHierarchicalListVnicItem(String label, String id,
            String parentId, String onThisSwitchItemId, String device,
            String inUseBySwitch, boolean isStandardSwitch, boolean isOpaqueSwitch,
            boolean isOnManagementStack, ManagedObjectReference hostRef,
            String sourcePortgroup, Boolean isStandardPortgroup,
            boolean showWarning) {
        super(label, id, parentId);

        if (StringUtil.isNullOrEmpty(onThisSwitchItemId)) {
            throw new IllegalArgumentException(
                    "onThisSwitchItemId cannot be null or empty!");
        }

        if (StringUtil.isNullOrEmpty(device)) {
            throw new IllegalArgumentException(
                    "device cannot be null or empty!");
        }

        if (hostRef == null) {
            throw new IllegalArgumentException("hostRef cannot be null!");
        }

        // Unlike on the VM nic item, a missing source portgroup here is rejected rather than
        // turned into a warning.
        if (StringUtil.isNullOrEmpty(sourcePortgroup)) {
            throw new IllegalArgumentException("sourcePortgroup cannot be null or empty!");
        }

        this.onThisSwitchItemId = onThisSwitchItemId;
        this.device = device;
        this.inUseBySwitch = inUseBySwitch;
        this.isStandardSwitch = isStandardSwitch;
        this.isOpaqueSwitch = isOpaqueSwitch;
        this.isOnManagementStack = isOnManagementStack;
        this.hostRef = hostRef;
        this.sourcePortgroup = sourcePortgroup;
        this.isStandardPortgroup = isStandardPortgroup;

        // This replaces the field's default icon. The warning state is taken from the caller and
        // is not derived from the other arguments.
        iconClass = showWarning ? "network-lib-ui-icon-virtualAdapterWarning"
                : "network-lib-ui-icon-virtualAdapter";

    }

}
