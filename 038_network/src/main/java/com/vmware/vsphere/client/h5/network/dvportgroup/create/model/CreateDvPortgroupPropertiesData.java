/*
 * Query binding on any distributed switch. It reads the network resource management version, both
 * kinds of network resource pools, and the private VLAN map entries.
 */
package com.vmware.vsphere.client.h5.network.dvportgroup.create.model;

import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vim.dvs.NetworkResourcePool;
import com.vmware.vim.binding.vim.dvs.VmVnicNetworkResourcePool;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch;

@QueryBinding("AnyDistributedVirtualSwitch")
public class CreateDvPortgroupPropertiesData {

   /**
    * This is a boxed Integer rather than an int, so it can be null when no version is returned.
    */
   @Property("AnyDistributedVirtualSwitch/networkResourceManagementVersion")
   public Integer niocVersion;

   @Property("AnyDistributedVirtualSwitch/config/vmVnicNetworkResourcePool")
   public VmVnicNetworkResourcePool[] vmVnicNetworkResourcePools;

   @Property("AnyDistributedVirtualSwitch/networkResourcePool")
   public NetworkResourcePool[] networkResourcePools;

   @Property("AnyDistributedVirtualSwitch/config/pvlanConfig")
   public VmwareDistributedVirtualSwitch.PvlanMapEntry[] pvlanConfig;
}
