package com.vmware.vsphere.client.h5.network.dvs.addhost.hierarchicalList;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.annotation.Dto;
import com.vmware.vise.util.StringUtil;
import com.vmware.vsphere.client.h5.network.dvs.addhost.model.DvPortgroupModel;
import com.vmware.vsphere.client.h5.network.util.NetworkStringUtil;

@Dto
public class DvsAddHostHierarchicalListPnicItem extends
        DvsAddHostHierarchicalListItem {
    /**
     * The device of the pnic
     */
    public String device;

    /**
     * The switch which is currently using this pnic
     */
    public String inUseBySwitch = NetworkStringUtil.getString("na");

    /**
     * The port group the particular uplink is connected to.
     */
    public DvPortgroupModel uplinkPortgroup;

    /**
     * This stays "na" until something outside the constructor assigns an uplink.
     */
    public String uplink = NetworkStringUtil.getString("na");

    /**
     * Whether the pnic is assigned.
     */
    public boolean isAssigned;

    /**
     * The data references
     */
    public String onThisSwitchItemId;

    public String onOtherSwitchesItemId;

    /**
     * Icon for the item
     */
    public String iconClass = "network-lib-ui-icon-physicalAdapter";

    /**
     * Used to determine where to move the item in the hierarchical list
     */
    public int orderInList;

    /**
     * Returns if the pnic is on a standard switch.
     */
    public boolean isStandardSwitch;

    /**
     * The host of the pnic.
     */
    public ManagedObjectReference hostRef;

    /**
     * All four checks below reject null, and the three string checks also reject empty strings.
     * The parameter onOtherSwitchItemId is stored in onOtherSwitchesItemId, which is the name used
     * in the error message.
     */
    public DvsAddHostHierarchicalListPnicItem(String label, String id,
            String parentId, String onThisSwitchItemId,
            String onOtherSwitchItemId, String device, String inUseBySwitch,
            boolean isStandardSwitch, boolean isAssigned,
            ManagedObjectReference hostRef) {
        super(label, id, parentId);

        if (StringUtil.isNullOrEmpty(onThisSwitchItemId)) {
            throw new IllegalArgumentException(
                    "onThisSwitchItemId cannot be null or empty!");
        }

        if (StringUtil.isNullOrEmpty(onOtherSwitchItemId)) {
            throw new IllegalArgumentException(
                    "onOtherSwitchesItemId cannot be null or empty!");
        }

        if (StringUtil.isNullOrEmpty(device)) {
            throw new IllegalArgumentException(
                    "device cannot be null or empty!");
        }

        if (hostRef == null) {
            throw new IllegalArgumentException("hostRef cannot be null!");
        }


        // A fresh model is created per item so that uplinkPortgroup.name is never null. The "na"
        // text matches the other placeholders.
        uplinkPortgroup = new DvPortgroupModel();
        uplinkPortgroup.name = NetworkStringUtil.getString("na");

        this.onThisSwitchItemId = onThisSwitchItemId;
        this.onOtherSwitchesItemId = onOtherSwitchItemId;
        this.device = device;
        this.inUseBySwitch = inUseBySwitch;
        this.isStandardSwitch = isStandardSwitch;
        this.isAssigned = isAssigned;
        this.hostRef = hostRef;
    }
}
