/*
 * Describes one VM for the diagram: its reference and name, a reference to its host, power and
 * connection state, fault tolerance config and its virtual devices.
 */
package com.vmware.vsphere.client.network.switchdiagram.api.spec;

import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.vm.FaultToleranceConfigInfo;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class SwitchDiagramVmSpec {
   public ManagedObjectReference provider;

   public String name;
   public ManagedObjectReference host;
   public VirtualMachine.PowerState powerState;
   public FaultToleranceConfigInfo ftInfo;
   public VirtualDevice[] devices;
   public VirtualMachine.ConnectionState connectionState;
}
