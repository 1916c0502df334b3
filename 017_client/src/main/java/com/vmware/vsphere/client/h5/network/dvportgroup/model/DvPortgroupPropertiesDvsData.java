package com.vmware.vsphere.client.h5.network.dvportgroup.model;

import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vim.DistributedVirtualSwitch;
import com.vmware.vim.binding.vim.dvs.NetworkResourcePool;
import com.vmware.vim.binding.vim.dvs.VmVnicNetworkResourcePool;

/**
 * {@link DvPortgroupPropertiesDvsData} is a wrapper class that is used to get
 * distributed virtual switch related data.
 */
@QueryBinding("AnyDistributedVirtualSwitch")
public class DvPortgroupPropertiesDvsData {
   /**
    * VM vnic network resource pools of the switch
    */
   @Property("AnyDistributedVirtualSwitch/config/vmVnicNetworkResourcePool")
   public VmVnicNetworkResourcePool[] vmVnicNetworkResourcePool;

   /**
    * Switch-level resource pools, separate from the VM vnic pools above.
    */
   @Property("AnyDistributedVirtualSwitch/networkResourcePool")
   public NetworkResourcePool[] networkResourcePool;

   /**
    * Full switch capability object, which callers inspect for supported features.
    */
   @Property("AnyDistributedVirtualSwitch/capability")
   public DistributedVirtualSwitch.Capability dvsCapability;
}
