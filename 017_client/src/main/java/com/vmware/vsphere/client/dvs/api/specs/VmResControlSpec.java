package com.vmware.vsphere.client.dvs.api.specs;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.vm.device.VirtualEthernetCard;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.data;

/**
 * Contains the reservations and limits in the allocation model for the VM.
 *
 */
@data
public class VmResControlSpec extends DataObjectImpl {
   /**
    * Fixed version id for Java serialization. Instances are also held in
    * DvsVmResControlSpec.vmResControlSpec, so changing this id also stops previously written
    * enclosing specs from being read back.
    */
   private static final long serialVersionUID = 1L;

   /**
    * VM MO reference
    */
   public ManagedObjectReference vmRef;

   /**
    * Name of the VM
    */
   public String name;

   /**
    * Id of the VM icon
    */
   public String primaryIconId;

   /**
    * the JSON encoded representation of a vm labels
    */
   public String labelIds;

   /**
    * Name of the network adapter
    */
   public String networkAdapterName;

   /**
    * The device key of the given VM's network adapter
    */
   public int deviceKey;

   /**
    * The VM's resource allocation.
    */
   public VirtualEthernetCard.ResourceAllocation resourceAllocation;
}
