/*
 * Describes one distributed portgroup for the diagram: provider reference, key, name, type, VLAN
 * spec, uplink port order policy, a VM count defaulting to zero, and an NSX flag.
 */
package com.vmware.vsphere.client.network.switchdiagram.api.spec;

import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class SwitchDiagramPortgroupSpec {
   public ManagedObjectReference provider;
   public String key;
   public String name;
   public String type;
   public VmwareDistributedVirtualSwitch.VlanSpec vlan;
   public VmwareDistributedVirtualSwitch.UplinkPortOrderPolicy uplinkPortOrder;
   public int vmsCount;
   public boolean isNsxPortgroup;
}
