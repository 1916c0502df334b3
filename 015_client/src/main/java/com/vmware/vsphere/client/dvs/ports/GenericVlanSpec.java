package com.vmware.vsphere.client.dvs.ports;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch;
import com.vmware.vise.core.model.data;
import com.vmware.vise.core.model.optional;

/**
 * A generic representation of a vlan specification.
 */
@data
public class GenericVlanSpec extends DataObjectImpl {

   /**
    * Fixed explicitly so Java serialization does not derive the id from the class shape; changing
    * it makes earlier serialized instances unreadable.
    */
   private static final long serialVersionUID = 1L;
   
   /**
    * The vlan specification.
    */
   public VmwareDistributedVirtualSwitch.VlanSpec vlanSpec;
   
   /**
    * Holds the matching pvlan map entry for the vlan specification, if any.
    */
   @optional
   public VmwareDistributedVirtualSwitch.PvlanMapEntry matchingPvlanMapEntry;
}
