/*
 * Describes one port group for the switch diagram, whether uplink or not, by its reference, key,
 * name, type, port count, uplink port order policy, VLAN spec and VM count.
 */
package com.vmware.vsphere.client.dvs.specs.switchdiagram;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.data;

@data
public class SwitchDiagramPortgroupSpec extends DataObjectImpl {
   private static final long serialVersionUID = 1L;
   public ManagedObjectReference provider;
   public String key;
   public String name;
   public String type;
   public int numPorts;
   public VmwareDistributedVirtualSwitch.UplinkPortOrderPolicy uplinkPortOrder;
   public VmwareDistributedVirtualSwitch.VlanSpec vlan;
   public int vmsCount;
}
