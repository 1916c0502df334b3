/*
 * Data object describing a virtual machine's network adapters: the VM reference, a change version
 * string, the adapter devices, device keys listed as missing, and a device-editing flag.
 */
package com.vmware.vsphere.client.network.vm.specs;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.vm.device.VirtualEthernetCard;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.data;

@data
public class VmVnicSpec extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   public ManagedObjectReference vmRef;

   public String changeVersion;

   public VirtualEthernetCard[] networkAdapters;

   public Integer[]              missingDeviceKeys;

   public boolean deviceEditingAllowed;
}
