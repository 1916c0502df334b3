package com.vmware.vsphere.client.dvs.specs;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.vm.device.VirtualEthernetCard;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.data;

/**
 * Holds data for disconnected vnic on reconfigured vm.
 */
@data
public class DisconnectedVmVnicsSpec extends DataObjectImpl{
   
   /**
    * Default serial Id.
    */
   private static final long serialVersionUID = 1L;
   
   /**
    * Reference to the vm corresponding to the given device.
    */
   public ManagedObjectReference vmRef;
   
   /**
    * The disconnected virtual vnic devices.
    */
   public VirtualEthernetCard[] vnics;
   
}
