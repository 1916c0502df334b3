/*
 * Query-bound bean that gathers the data the portgroup edit dialog reads: portgroup settings from
 * the portgroup's own config, plus switch data reached through the portgroup's switch
 * relationship. Each switch field repeats that relationship and reads a single property rather
 * than using a nested bean. As a result, every switch value arrives as a flat field on this one
 * object.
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

/**
 * {@link EditDvPortgroupDialogData} is a wrapper class that is used to get distributed virtual
 * portgroup related data.
 *
 * It wraps distributed virtual portgroup related data that is needed for the
 * distributed virtual portgroup edit dialog.
 */
@QueryBinding("DistributedVirtualPortgroup")
public class EditDvPortgroupDialogData {
   /**
    * Reads the portgroup's top-level name rather than config/name, which the other portgroup beans
    * use.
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
    * Boxed, unlike numPorts in DvPortgroupPropertiesData, so a missing count is null rather than
    * 0.
    */
   @Property("DistributedVirtualPortgroup/config/numPorts")
   public Integer numPorts;

   @Property("DistributedVirtualPortgroup/isUplinkPortgroup")
   public Boolean isUplink;

   @Property("DistributedVirtualPortgroup/config/defaultPortConfig")
   public DistributedVirtualPort.Setting defaultPortConfig;

   /**
    * These switch paths name VmwareDistributedVirtualSwitch, the VMware-specific switch type,
    * while the pool and capability fields below use AnyDistributedVirtualSwitch.
    */
   @Relationship("DistributedVirtualPortgroup/config/distributedVirtualSwitch")
   @Property("VmwareDistributedVirtualSwitch/capability/featuresSupported/nicTeamingPolicy")
   public String[] loadBalancingModes;
   /**
    * List of PVLAN pairs defined on the switch
    */
   @Relationship("DistributedVirtualPortgroup/config/distributedVirtualSwitch")
   @Property("VmwareDistributedVirtualSwitch/config/pvlanConfig")
   public VmwareDistributedVirtualSwitch.PvlanMapEntry[] pvlanConfig;

   // ----------------------------------------------
   // Distributed switch related properties
   // ----------------------------------------------

   /**
    * Uplink port names
    */
   @Relationship("DistributedVirtualPortgroup/config/distributedVirtualSwitch")
   @Property("VmwareDistributedVirtualSwitch/config/uplinkPortPolicy/uplinkPortName")
   public String[] uplinkPortNames;

   /**
    * LACP group configurations defined on the distributed virtual switch
    */
   @Relationship("DistributedVirtualPortgroup/config/distributedVirtualSwitch")
   @Property("VmwareDistributedVirtualSwitch/config/lacpGroupConfig")
   public VmwareDistributedVirtualSwitch.LacpGroupConfig[] lacpGroupConfigs;

   /**
    * IPFIX feature capability described on the distributed virtual switch
    */
   @Relationship("DistributedVirtualPortgroup/config/distributedVirtualSwitch")
   @Property("VmwareDistributedVirtualSwitch/capability/featuresSupported/ipfixCapability")
   public VmwareDistributedVirtualSwitch.IpfixFeatureCapability ipfixCapability;

   /**
    * Both pool lists come from the switch, while vmVnicNetworkResourcePoolKey below is read from
    * the portgroup's own config.
    */
   @Relationship("DistributedVirtualPortgroup/config/distributedVirtualSwitch")
   @Property("AnyDistributedVirtualSwitch/networkResourcePool")
   public NetworkResourcePool[] networkResourcePools;

   @Relationship("DistributedVirtualPortgroup/config/distributedVirtualSwitch")
   @Property("AnyDistributedVirtualSwitch/config/vmVnicNetworkResourcePool")
   public VmVnicNetworkResourcePool[] vmVnicNetworkResourcePools;

   @Property("DistributedVirtualPortgroup/config/vmVnicNetworkResourcePoolKey")
   public String vmVnicNetworkResourcePoolKey;

   /**
    * Boxed, so an unset version stays null, unlike the primitive int in DvPortgroupSummaryData.
    */
   @Property("DistributedVirtualPortgroup/networkResourceManagementVersion")
   public Integer niocVersion;

   @Property("DistributedVirtualPortgroup/config/policy")
   public DistributedVirtualPortgroup.PortgroupPolicy policy;

   /**
    * Whole switch capability object, unlike the featuresSupported paths above, which each read one
    * part of the capability.
    */
   @Relationship("DistributedVirtualPortgroup/config/distributedVirtualSwitch")
   @Property("AnyDistributedVirtualSwitch/capability")
   public DistributedVirtualSwitch.Capability dvsCapability;

   /**
    * Boxed Boolean, so an unset value stays null; EditDvPortgroupDialogProperties declares a
    * primitive flag of the same name.
    */
   @Property("DistributedVirtualPortgroup/dvsNetworkOffloadsEnabled")
   public Boolean isDvsNetworkOffloadEnabled;
}
