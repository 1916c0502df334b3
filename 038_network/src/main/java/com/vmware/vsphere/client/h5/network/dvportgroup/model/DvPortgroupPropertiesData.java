/*
 * Query model of a portgroup's editable properties, plus the switch-side data that goes with them.
 * The portgroup's own fields come from its config and state. The last three fields follow the
 * switch relationship and read the switch's resource pools and capability. Each switch value here
 * is one flattened property rather than a nested binding.
 */
package com.vmware.vsphere.client.h5.network.dvportgroup.model;

import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;
import com.vmware.vim.binding.vim.DistributedVirtualSwitch;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPortgroup;
import com.vmware.vim.binding.vim.dvs.NetworkResourcePool;
import com.vmware.vim.binding.vim.dvs.VmVnicNetworkResourcePool;

@QueryBinding("DistributedVirtualPortgroup")
public class DvPortgroupPropertiesData {

   @Property("DistributedVirtualPortgroup/config/name")
   public String name;

   @Property("DistributedVirtualPortgroup/config/description")
   public String description;

   @Property("DistributedVirtualPortgroup/config/type")
   public String type;

   @Property("DistributedVirtualPortgroup/config/autoExpand")
   public Boolean autoExpand;

   /**
    * This is a primitive int, so it reads 0 rather than null when unset. autoExpand, isUplink and
    * niocVersion use boxed types and can hold null.
    */
   @Property("DistributedVirtualPortgroup/config/numPorts")
   public int numPorts;

   @Property("DistributedVirtualPortgroup/config/vmVnicNetworkResourcePoolKey")
   public String vmVnicNetworkResourcePoolKey;

   /**
    * Reads the value inside the network resource pool key setting of defaultPortConfig, not the
    * setting object itself.
    */
   @Property("DistributedVirtualPortgroup/config/defaultPortConfig/networkResourcePoolKey/value")
   public String networkResourcePoolKey;

   @Property("DistributedVirtualPortgroup/isUplinkPortgroup")
   public Boolean isUplink;

   @Property("DistributedVirtualPortgroup/networkResourceManagementVersion")
   public Integer niocVersion;

   @Property("DistributedVirtualPortgroup/config/policy")
   public DistributedVirtualPortgroup.PortgroupPolicy policy;

   @Relationship("DistributedVirtualPortgroup/config/distributedVirtualSwitch")
   @Property("AnyDistributedVirtualSwitch/config/vmVnicNetworkResourcePool")
   public VmVnicNetworkResourcePool[] vmVnicNetworkResourcePool;

   @Relationship("DistributedVirtualPortgroup/config/distributedVirtualSwitch")
   @Property("AnyDistributedVirtualSwitch/networkResourcePool")
   public NetworkResourcePool[] networkResourcePool;

   @Relationship("DistributedVirtualPortgroup/config/distributedVirtualSwitch")
   @Property("AnyDistributedVirtualSwitch/capability")
   public DistributedVirtualSwitch.Capability dvsCapability;
}
