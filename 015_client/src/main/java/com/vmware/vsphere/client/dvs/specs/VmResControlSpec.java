package com.vmware.vsphere.client.dvs.specs;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.vm.device.VirtualEthernetCard;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.data;

/**
 * Spec for storing information of VM Network, VM and Network Adapter
 */
@data
public class VmResControlSpec extends DataObjectImpl {
   
   /**
    * Default serial version id
    */
   private static final long serialVersionUID = 1L;
   
   /**
    * Virtual Machine Ref
    */
   public ManagedObjectReference vmRef;
   
   /**
    * Virtual machine name
    */
   public String name;
   
   /**
    * Virtual Machine primary Icon
    */
   public String primaryIconId;
   
   /**
    * Virtual Machine label 
    */
   public String labelIds;
   
   /**
    * Virtual Nics label
    */
   public String networkAdapterName;
   
   /**
    * Virtual Nic device key.
    */
   public int deviceKey;
   
   /**
    * The resource allocation of the network adapter.
    */
   public VirtualEthernetCard.ResourceAllocation resourceAllocation;
}
