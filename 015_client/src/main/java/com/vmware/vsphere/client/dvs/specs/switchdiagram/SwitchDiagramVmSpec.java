/*
 * Carries one virtual machine for the switch diagram: its reference, name, host reference, virtual
 * devices, power and connection states, and fault tolerance config.
 */
package com.vmware.vsphere.client.dvs.specs.switchdiagram;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.vm.FaultToleranceConfigInfo;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.data;

@data
public class SwitchDiagramVmSpec extends DataObjectImpl {
   private static final long serialVersionUID = 1L;

   public ManagedObjectReference provider;
   public String name;
   /**
    * Holds only a reference to the host, and the host's details are kept in the
    * SwitchDiagramHostSpec entries.
    */
   public ManagedObjectReference host;
   public VirtualDevice[] devices;
   public VirtualMachine.PowerState powerState;
   public FaultToleranceConfigInfo ftInfo;
   public VirtualMachine.ConnectionState connectionState;
}
