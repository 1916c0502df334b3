/*
 * Query binding on any distributed switch that gathers the data used to edit its port group
 * policies. It reads the supported features, the default port settings, the teaming modes, the
 * private VLAN entries and the uplink names. It also reads the LACP groups, both kinds of resource
 * pools and the resource management version.
 */
package com.vmware.vsphere.client.h5.network.dvportgroup.manage.model;

import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vim.DistributedVirtualSwitch;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPort;
import com.vmware.vim.binding.vim.dvs.NetworkResourcePool;
import com.vmware.vim.binding.vim.dvs.VmVnicNetworkResourcePool;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch;

@QueryBinding("AnyDistributedVirtualSwitch")
public class ManageDvPortgroupsPolicyData {

   @Property("AnyDistributedVirtualSwitch/capability/featuresSupported")
   public DistributedVirtualSwitch.FeatureCapability featuresSupported;

   /**
    * This is typed as the base DistributedVirtualPort.Setting, so code that reads VMware-specific
    * settings from it must cast it to the subtype.
    */
   @Property("AnyDistributedVirtualSwitch/config/defaultPortConfig")
   public DistributedVirtualPort.Setting defaultPortConfig;

   /**
    * This uses the same path as featuresSupported but narrows it to the nicTeamingPolicy field, so
    * the teaming modes arrive as a plain string array.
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

   /**
    * This is a boxed Integer, so it can be null when the switch returns no version.
    */
   @Property("AnyDistributedVirtualSwitch/networkResourceManagementVersion")
   public Integer niocVersion;
}
