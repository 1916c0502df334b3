/*
 * Serializable data object with no logic of its own: callers fill and read the public fields
 * directly, namely arrays of device runtime states, device options, distributed switches, SR-IOV
 * and PCI passthrough entries, plus one host capability.
 */
package com.vmware.vsphere.client.vm.provisioning;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualSwitchInfo;
import com.vmware.vim.binding.vim.host.Capability;
import com.vmware.vim.binding.vim.vm.DeviceRuntimeInfo;
import com.vmware.vim.binding.vim.vm.PciPassthroughInfo;
import com.vmware.vim.binding.vim.vm.SriovInfo;
import com.vmware.vim.binding.vim.vm.device.VirtualDeviceOption;
import com.vmware.vise.core.model.data;

/**
 * DO representing schema for capturing add parameters for VM provisioning extension points.
 */
@data
public class VmNptContext extends DataObjectImpl {

   /**
    * Fixed serialization version; changing it makes previously serialized instances unreadable.
    */
   private static final long serialVersionUID = 1L;

   /**
    * The array fields start out null until a caller assigns them.
    */
   public DeviceRuntimeInfo[] deviceStates;
   public VirtualDeviceOption[] hardwareOptions;
   public Capability hostCapability;
   public DistributedVirtualSwitchInfo[] distributedVirtualSwitch;
   public SriovInfo[] sriov;
   public PciPassthroughInfo[] pciPassthrough;
};
