package com.vmware.vsphere.client.dvs.ports;

import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch;
import com.vmware.vise.core.model.annotation.optional;

/**
 * Pairs a VLAN spec with its matching PVLAN map entry. The entry is optional, so it may be null.
 */
public class GenericVlanSpec {
   /**
    * Vlan id
    */
   public VmwareDistributedVirtualSwitch.VlanSpec vlanSpec;
   /**
    * Vlan pvlan map entry, matching the vlan id
    */
   @optional
   public VmwareDistributedVirtualSwitch.PvlanMapEntry matchingPvlanMapEntry;
}
