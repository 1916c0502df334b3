/*
 * Binds switch properties for managing port group policies: feature capabilities, default port
 * settings, teaming modes, pvlan entries, uplinks, lacp groups, both resource pool kinds, the
 * resource management version and the offload flag. It overlaps CreateDvPortgroupPolicyData and
 * CreateDvPortgroupPropertiesData but queries AnyDistributedVirtualSwitch and uses more general
 * types.
 */
package com.vmware.vsphere.client.h5.network.dvportgroup.manage.model;

import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vim.DistributedVirtualSwitch;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPort;
import com.vmware.vim.binding.vim.dvs.NetworkResourcePool;
import com.vmware.vim.binding.vim.dvs.VmVnicNetworkResourcePool;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch;

/**
 * {@link com.vmware.cis.data.model.Data} for
 * {@link com.vmware.cis.data.model.BaseObject} of type 'AnyDistributedVirtualSwitch'
 */
@QueryBinding("AnyDistributedVirtualSwitch")
public class ManageDvPortgroupsPolicyData {
   /**
    * Binds the whole featuresSupported object, whereas the create-side data reads its ipfix and
    * MAC learning members as separate paths.
    */
   @Property("AnyDistributedVirtualSwitch/capability/featuresSupported")
   public DistributedVirtualSwitch.FeatureCapability featuresSupported;

   /**
    * Typed as the generic DistributedVirtualPort.Setting, while CreateDvPortgroupPolicyData binds
    * the same path as VmwarePortConfigPolicy.
    */
   @Property("AnyDistributedVirtualSwitch/config/defaultPortConfig")
   public DistributedVirtualPort.Setting defaultPortConfig;

   /**
    * Its path lies under featuresSupported, so this repeats data also reachable through that
    * field.
    */
   @Property("AnyDistributedVirtualSwitch/capability/featuresSupported/nicTeamingPolicy")
   public String[] loadBalancingModes;

   @Property("AnyDistributedVirtualSwitch/config/pvlanConfig")
   public VmwareDistributedVirtualSwitch.PvlanMapEntry[] pvlanConfig;

   @Property("AnyDistributedVirtualSwitch/config/uplinkPortPolicy/uplinkPortName")
   public String[] uplinkPortNames;

   @Property("AnyDistributedVirtualSwitch/config/lacpGroupConfig")
   public VmwareDistributedVirtualSwitch.LacpGroupConfig[] lacpGroupConfigs;

   @Property("AnyDistributedVirtualSwitch/networkResourcePool")
   public NetworkResourcePool[] networkResourcePools;

   @Property("AnyDistributedVirtualSwitch/config/vmVnicNetworkResourcePool")
   public VmVnicNetworkResourcePool[] vmVnicNetworkResourcePools;

   @Property("AnyDistributedVirtualSwitch/networkResourceManagementVersion")
   public Integer niocVersion;

   /**
    * Boxed, so it can be null; CreateDvPortgroupProperties carries a primitive
    * isNetworkOffloadEnabled instead.
    */
   @Property("AnyDistributedVirtualSwitch/networkOffloadsEnabled")
   public Boolean isNetworkOffloadEnabled;
}
