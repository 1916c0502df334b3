/*
 * Diagram node for one port. It carries the virtual device and its key, power state, status and
 * connectee type, along with the owning VM and host values, the MAC address and the active uplink
 * ports.
 */
package com.vmware.vsphere.client.dvs.api.switchdiagram.model;

import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.dvs.PortConnectee;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class PortModel extends BaseSwitchDiagramComponent {
   public VirtualDevice virtualDevice;
   public int virtualDeviceKey;
   public boolean isOrphanedVm = false;
   /**
    * SriovPortModel's constructor sets this to true.
    */
   public boolean isSriovVirtualFunction = false;
   public VirtualMachine.PowerState powerState;
   /**
    * Unlike AdapterModel, this field has no default, so it stays null until a builder sets it.
    */
   public PortStatus portStatus;
   public String title;
   public PortConnectee.ConnecteeType portConnecteeType;
   public String vmkDevice;
   public String virtualDeviceType;
   public String vmValue;
   public String hostValue;
   public String vmName;
   public String[] activeUplinkPorts;
   public String macAddress;
}
