/*
 * Holds, as public fields with no logic, one virtual Ethernet card with its source network and
 * source VM references, and a destination network given as a reference, a name, a port-group key,
 * a switch UUID and an opaque id and type.
 */
package com.vmware.vsphere.client.networkselector;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.vm.device.VirtualEthernetCard;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.data;

@data
public class NetworkAdapterNetworkMatch extends DataObjectImpl {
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
