/*
 * Loads, for one virtual machine, the distributed portgroups and opaque networks it is attached
 * to, each resolved by a nested query into its own model, together with the machine's virtual
 * device list.
 */
package com.vmware.vsphere.client.h5.network.dvs.addhost.queries;

import com.vmware.cis.data.model.NestedQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vsphere.client.h5.network.dvs.addhost.model.DvsVmOpaqueNetworkModel;
import com.vmware.vsphere.client.h5.network.dvs.addhost.model.VmDvPortgroupModel;

@QueryBinding(value = "VirtualMachine")
public class VmVnicSettingsQueryModel {
   
   @NestedQueryBinding
   @Relationship("VirtualMachine/dvPortGroup")
   public VmDvPortgroupModel[] distributedPortgroups;

   @Relationship("VirtualMachine/opaquenetwork")
   @NestedQueryBinding
   public DvsVmOpaqueNetworkModel[] opaqueNetworks;

   /**
    * This is the whole hardware device list, so network adapters have to be picked out of it by
    * the caller.
    */
   @Property("VirtualMachine/config/hardware/device")
   public VirtualDevice[] device;
}
