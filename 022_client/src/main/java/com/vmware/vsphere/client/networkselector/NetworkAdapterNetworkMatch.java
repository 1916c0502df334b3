/*
 * Public mutable fields pair a virtual machine's Ethernet adapter and source network with a
 * destination network, given as a reference, name, portgroup key, switch UUID or opaque id and
 * type.
 */
package com.vmware.vsphere.client.networkselector;

import com.vmware.vim.binding.vim.vm.device.VirtualEthernetCard;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class NetworkAdapterNetworkMatch {
   public VirtualEthernetCard sourceAdapter;

   public ManagedObjectReference sourceNetwork;

   public ManagedObjectReference sourceVm;

   public ManagedObjectReference destinationNetwork;

   public String destinationNetworkName;

   public String destinationPortgroupKey;

   public String destinationSwitchUuid;

   public String destinationOpaqueId;

   public String destinationOpaqueType;
}
