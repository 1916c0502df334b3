/*
 * Serializable data object that carries network-related data for one virtual machine: device
 * runtime states, device options, host capability, distributed ports, and SR-IOV and PCI
 * passthrough info. Any field can stay null when its source was not queried or returned nothing.
 */
package com.vmware.vsphere.client.vm.network;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPort;
import com.vmware.vim.binding.vim.host.Capability;
import com.vmware.vim.binding.vim.vm.DeviceRuntimeInfo;
import com.vmware.vim.binding.vim.vm.PciPassthroughInfo;
import com.vmware.vim.binding.vim.vm.SriovInfo;
import com.vmware.vim.binding.vim.vm.device.VirtualDeviceOption;
import com.vmware.vise.core.model.data;

@data
public class VmNptContext extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   public DeviceRuntimeInfo[] deviceStates;

   public VirtualDeviceOption[] hardwareOptions;

   public Capability hostCapability;

   public DistributedVirtualPort[] distributedVirtualPort;

   public SriovInfo[] sriov;

   public PciPassthroughInfo[] pciPassthrough;
}
