/*
 * Pairs one source network adapter, with its network, network name and VM, against a destination
 * network described by name, port group key, switch UUID and opaque ID and type.
 */
package com.vmware.vsphere.client.h5.vm.model;

import com.vmware.vim.binding.vim.vm.device.VirtualEthernetCard;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class VmNetworkAdapterNetworkMatch {
   public VirtualEthernetCard sourceAdapter;
   public ManagedObjectReference sourceNetwork;
   public String sourceNetworkName;
   public ManagedObjectReference sourceVm;

   public ManagedObjectReference destinationNetwork;
   public String destinationNetworkName;
   public String destinationPortgroupKey;
   public String destinationSwitchUuid;
   public String destinationOpaqueId;
   public String destinationOpaqueType;
}
