package com.vmware.vsphere.client.network.selector;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.vm.device.VirtualEthernetCard;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.data;

/**
 * Helper class for the Network Adapter and Network matching, used in the Virtual Machine's Network
 * selector.
 */
@data
public class NetworkAdapterNetworkMatch extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   /**
    * The source fields describe the adapter's current wiring on its VM. The destination fields
    * hold the chosen target network with its portgroup key and switch UUID.
    */
   public VirtualEthernetCard sourceAdapter;

   public ManagedObjectReference sourceNetwork;

   public ManagedObjectReference sourceVm;

   public ManagedObjectReference destinationNetwork;

   public String sourcePortgroupKey;

   public String destinationPortgroupKey;

   public String destinationSwitchUuid;

}
