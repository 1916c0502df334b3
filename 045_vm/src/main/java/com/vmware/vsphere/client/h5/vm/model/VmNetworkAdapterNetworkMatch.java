/*
 * Pairs one source network adapter, with its network and VM, to a destination network. The
 * destination is identified by reference and name, plus port group key, switch UUID, and opaque
 * network id and type.
 */
package com.vmware.vsphere.client.h5.vm.model;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.vm.device.VirtualEthernetCard;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.data;

@data
public class VmNetworkAdapterNetworkMatch extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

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
