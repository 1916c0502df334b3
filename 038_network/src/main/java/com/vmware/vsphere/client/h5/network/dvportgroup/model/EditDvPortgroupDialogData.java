/*
 * Query model of the data the portgroup edit dialog reads. It covers the portgroup's own settings:
 * name, description, config version, binding type, port count, uplink flag, default port config
 * and policy. Through the switch relationship it also reads switch features and settings:
 * load-balancing modes, PVLAN map, uplink names, LACP groups, IPFIX capability, resource pools and
 * capability. Values land in public fields, and the class has no logic of its own.
 */
package com.vmware.vsphere.client.h5.network.dvportgroup.model;

import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;
import com.vmware.vim.binding.vim.DistributedVirtualSwitch;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPort;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPortgroup;
import com.vmware.vim.binding.vim.dvs.NetworkResourcePool;
import com.vmware.vim.binding.vim.dvs.VmVnicNetworkResourcePool;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch;

@QueryBinding("DistributedVirtualPortgroup")
public class EditDvPortgroupDialogData {
   /**
    * Reads the portgroup's name property directly, where the other portgroup models read
    * config/name.
    */
   @Property("DistributedVirtualPortgroup/name")
   public String name;
   @Property("DistributedVirtualPortgroup/config/description")
   public String description;
   @Property("DistributedVirtualPortgroup/config/configVersion")
   public String configVersion;
   @Property("DistributedVirtualPortgroup/config/type")
   public String type;
   @Property("DistributedVirtualPortgroup/config/autoExpand")
   public Boolean autoExpand;
   /**
    * This is a boxed Integer, so an unset port count stays null instead of reading 0 as the int
    * field in DvPortgroupPropertiesData does.
    */
   @Property("DistributedVirtualPortgroup/config/numPorts")
   public Integer numPorts;
   @Property("DistributedVirtualPortgroup/isUplinkPortgroup")
   public Boolean isUplink;
   @Property("DistributedVirtualPortgroup/config/defaultPortConfig")
   public DistributedVirtualPort.Setting defaultPortConfig;
   /**
    * These switch paths are on the VmwareDistributedVirtualSwitch type, while the resource pool
    * and capability fields below use AnyDistributedVirtualSwitch paths.
    */
   @Relationship("DistributedVirtualPortgroup/config/distributedVirtualSwitch")
   @Property("VmwareDistributedVirtualSwitch/capability/featuresSupported/nicTeamingPolicy")
   public String[] loadBalancingModes;
   /**
    * Same PVLAN map type that the summary model passes into DvPortgroupVlanConfig.
    */
   @Relationship("DistributedVirtualPortgroup/config/distributedVirtualSwitch")
   @Property("VmwareDistributedVirtualSwitch/config/pvlanConfig")
   public VmwareDistributedVirtualSwitch.PvlanMapEntry[] pvlanConfig;
   @Relationship("DistributedVirtualPortgroup/config/distributedVirtualSwitch")
   @Property("VmwareDistributedVirtualSwitch/config/uplinkPortPolicy/uplinkPortName")
   public String[] uplinkPortNames;
   @Relationship("DistributedVirtualPortgroup/config/distributedVirtualSwitch")
   @Property("VmwareDistributedVirtualSwitch/config/lacpGroupConfig")
   public VmwareDistributedVirtualSwitch.LacpGroupConfig[] lacpGroupConfigs;

   @Relationship("DistributedVirtualPortgroup/config/distributedVirtualSwitch")
   @Property("VmwareDistributedVirtualSwitch/capability/featuresSupported/ipfixCapability")
   public VmwareDistributedVirtualSwitch.IpfixFeatureCapability ipfixCapability;

   /**
    * Each array is a whole property value of the switch. Each field follows the relationship on
    * its own rather than through one nested binding.
    */
   @Relationship("DistributedVirtualPortgroup/config/distributedVirtualSwitch")
   @Property("AnyDistributedVirtualSwitch/networkResourcePool")
   public NetworkResourcePool[] networkResourcePools;

   @Relationship("DistributedVirtualPortgroup/config/distributedVirtualSwitch")
   @Property("AnyDistributedVirtualSwitch/config/vmVnicNetworkResourcePool")
   public VmVnicNetworkResourcePool[] vmVnicNetworkResourcePools;

   @Property("DistributedVirtualPortgroup/config/vmVnicNetworkResourcePoolKey")
   public String vmVnicNetworkResourcePoolKey;

   @Property("DistributedVirtualPortgroup/networkResourceManagementVersion")
   public Integer niocVersion;

   /**
    * The whole portgroup policy object; DvPortgroupPropertiesData binds the same path.
    */
   @Property("DistributedVirtualPortgroup/config/policy")
   public DistributedVirtualPortgroup.PortgroupPolicy policy;

   @Relationship("DistributedVirtualPortgroup/config/distributedVirtualSwitch")
   @Property("AnyDistributedVirtualSwitch/capability")
   public DistributedVirtualSwitch.Capability dvsCapability;

}
