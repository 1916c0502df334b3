package com.vmware.vsphere.client.vm.network;

import com.vmware.vim.binding.vim.dvs.DistributedVirtualPort;
import com.vmware.vim.binding.vim.host.Capability;
import com.vmware.vim.binding.vim.vm.DeviceRuntimeInfo;
import com.vmware.vim.binding.vim.vm.PciPassthroughInfo;
import com.vmware.vim.binding.vim.vm.SriovInfo;
import com.vmware.vim.binding.vim.vm.device.VirtualDeviceOption;

/**
 * Wrapper class which consolidate the runtime information we need to render a VmNpt view
 */
public class VmNptContext {
   /**
    * An array of SR-IOV configuration information for virtual functions
    */
   public SriovInfo[] sriov;
   /**
    * List of PCI devices available in the virtual machine
    */
   public PciPassthroughInfo[] pciPassthrough;
   /**
    * List of virtual devices options
    */
   public VirtualDeviceOption[] hardwareOptions;
   /**
    * Details about the state of devices that support passthrough
    */
   public DeviceRuntimeInfo[] deviceStates;
   /**
    * Details about backing of virtual ethernet card
    */
   public DistributedVirtualPort[] distributedVirtualPort;
   /**
    * Details about host capability
    */
   public Capability hostCapability;
}
