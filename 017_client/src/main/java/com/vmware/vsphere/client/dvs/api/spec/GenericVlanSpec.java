/*
 * Carries a VLAN spec and, optionally, the private VLAN map entry that matches it.
 */
package com.vmware.vsphere.client.dvs.api.spec;

import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch;
import com.vmware.vise.core.model.annotation.optional;

/**
 * Generic Vlan spec data object.
 */
public class GenericVlanSpec {
   public VmwareDistributedVirtualSwitch.VlanSpec vlanSpec;

   @optional
   public VmwareDistributedVirtualSwitch.PvlanMapEntry matchingPvlanMapEntry;

}
