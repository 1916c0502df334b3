/*
 * Reads a virtual machine's name and the full array of its configured hardware devices as one
 * query result, with no derived values.
 */
package com.vmware.vsphere.client.h5.host.model;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;

@QueryBinding("VirtualMachine")
public class VmDevicesData extends IdentifiableQueryBinding {
   @Property("VirtualMachine/name")
   public String name;

   @Property("VirtualMachine/config/hardware/device")
   public VirtualDevice[] virtualDevices;
}
