/*
 * Query binding for a virtual machine. It maps the name, config change version, devices, template
 * flag, FT role and connection state, plus the nested opaque networks and distributed portgroups
 * related to the VM. getVirtualEthernetCards filters the fetched device list down to its Ethernet
 * cards.
 */
package com.vmware.vsphere.client.h5.network.dvs.addhost.model;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.NestedQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vim.vm.device.VirtualEthernetCard;
import com.vmware.vise.util.ArrayUtil;

import java.util.ArrayList;
import java.util.List;

@QueryBinding("VirtualMachine")
public class DvsAddHostVmModel
extends IdentifiableQueryBinding {

    @Property("VirtualMachine/name")
    public String name;

    @Property("VirtualMachine/config/changeVersion")
    public String changeVersion;

    @Property("VirtualMachine/config/hardware/device")
    public VirtualDevice[] device;

    @Property("VirtualMachine/config/template")
    public boolean isTemplate;

    @Property("VirtualMachine/ftRole")
    public int role;

    @Property("VirtualMachine/runtime/connectionState")
    public VirtualMachine.ConnectionState connectionState;

    @Relationship("VirtualMachine/opaquenetwork")
    @NestedQueryBinding
    public DvsVmOpaqueNetworkModel[] opaqueNetworks;

    @NestedQueryBinding
    @Relationship("VirtualMachine/dvPortGroup")
    public VmDvPortgroupModel[] distributedPortgroups;

    /**
     * Returns the Ethernet cards among the devices in their original order, and a null or empty
     * device array gives an empty array, never null. For example, devices [disk, card A,
     * controller, card B] yield [card A, card B].
     */
    public VirtualEthernetCard[] getVirtualEthernetCards() {
        if (ArrayUtil.isNullOrEmpty(device)) {
            return new VirtualEthernetCard[0];
        }

        List<VirtualEthernetCard> virtualEthernetCardList = new ArrayList<VirtualEthernetCard>();

        for (VirtualDevice virtualDevice : device) {
            // instanceof also matches subclasses of VirtualEthernetCard and skips null entries.
            if (virtualDevice instanceof VirtualEthernetCard) {
                virtualEthernetCardList
                .add((VirtualEthernetCard) virtualDevice);
            }
        }

        return virtualEthernetCardList
                .toArray(new VirtualEthernetCard[virtualEthernetCardList
                        .size()]);
    }
}
