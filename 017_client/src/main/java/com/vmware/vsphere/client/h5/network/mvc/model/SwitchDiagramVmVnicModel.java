/*
 * Reads a virtual machine's full hardware device list and its ethernet card options. Network
 * adapters must be picked out of devices, since that array holds every device type.
 */
package com.vmware.vsphere.client.h5.network.mvc.model;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vim.vm.device.VirtualEthernetCardOption;

@QueryBinding("VirtualMachine")
public class SwitchDiagramVmVnicModel extends IdentifiableQueryBinding {

   @Property("VirtualMachine/config/hardware/device")
   public VirtualDevice[] devices;

   @Property("VirtualMachine/vmEthernetCardOption")
   public VirtualEthernetCardOption[] vmEthernetCardOption;
}
