/*
 * Binds the switch properties tied to resource pools and private VLANs for a new port group: both
 * kinds of network resource pool, pvlan map entries, the resource management version and whether
 * resource management is supported. All are read from one AnyDistributedVirtualSwitch query.
 */
package com.vmware.vsphere.client.h5.network.dvportgroup.create.model;

import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vim.dvs.NetworkResourcePool;
import com.vmware.vim.binding.vim.dvs.VmVnicNetworkResourcePool;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch;

/**
 * {@link com.vmware.cis.data.model.Data} for
 * {@link com.vmware.cis.data.model.BaseObject} of type 'AnyDistributedVirtualSwitch'
 */
@QueryBinding("AnyDistributedVirtualSwitch")
public class CreateDvPortgroupPropertiesData {
   @Property("AnyDistributedVirtualSwitch/config/vmVnicNetworkResourcePool")
   public VmVnicNetworkResourcePool[] vmVnicNetworkResourcePools;

   @Property("AnyDistributedVirtualSwitch/networkResourcePool")
   public NetworkResourcePool[] networkResourcePools;

   /**
    * Same path as pvlanConfig in ManageDvPortgroupsPolicyData.
    */
   @Property("AnyDistributedVirtualSwitch/config/pvlanConfig")
   public VmwareDistributedVirtualSwitch.PvlanMapEntry[] pvlanConfig;

   @Property("AnyDistributedVirtualSwitch/networkResourceManagementVersion")
   public Integer niocVersion;

   /**
    * Primitive boolean, unlike the boxed niocVersion above, so it cannot carry null.
    */
   @Property("AnyDistributedVirtualSwitch/capability/featuresSupported/" +
         "networkResourceManagementSupported")
   public boolean networkResourceManagementSupported;
}
