/*
 * Query-bound bean for a portgroup's settings view. Scalar fields come from the portgroup config.
 * The nested DvPortgroupPropertiesDvsData bean is filled by following the portgroup's switch
 * relationship. pvlanConfig reads one switch property through that same relationship without a
 * nested bean.
 */
package com.vmware.vsphere.client.h5.network.dvportgroup.model;

import com.vmware.cis.data.model.NestedQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPort;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPortgroup;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch;

/**
 * {@link DvPortgroupPropertiesData} is a wrapper class that is used to get distributed virtual
 * portgroup related data.
 */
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
    * Primitive int, so a missing port count reads as 0.
    */
   @Property("DistributedVirtualPortgroup/config/numPorts")
   public int numPorts;

   @Property("DistributedVirtualPortgroup/config/vmVnicNetworkResourcePoolKey")
   public String vmVnicNetworkResourcePoolKey;

   /**
    * Reads only the value inside the default port config's networkResourcePoolKey setting, so it
    * is a separate source from vmVnicNetworkResourcePoolKey above.
    */
   @Property("DistributedVirtualPortgroup/config/defaultPortConfig/networkResourcePoolKey/value")
   public String networkResourcePoolKey;

   @Property("DistributedVirtualPortgroup/config/segmentId")
   public String segmentId;

   @Property("DistributedVirtualPortgroup/config/transportZoneName")
   public String transportZoneName;

   @Property("DistributedVirtualPortgroup/config/logicalSwitchUuid")
   public String logicalSwitchUuid;

   /**
    * Boxed here, so a missing value is null, while DvPortgroupData declares the same path as a
    * primitive boolean.
    */
   @Property("DistributedVirtualPortgroup/isUplinkPortgroup")
   public Boolean isUplink;

   @Property("DistributedVirtualPortgroup/isNsxPortgroup")
   public boolean isNsxPortgroup;

   /**
    * Boxed Integer, so an unknown resource management version stays null rather than 0.
    */
   @Property("DistributedVirtualPortgroup/networkResourceManagementVersion")
   public Integer niocVersion;

   @Property("DistributedVirtualPortgroup/config/policy")
   public DistributedVirtualPortgroup.PortgroupPolicy policy;

   @Property("DistributedVirtualPortgroup/config/defaultPortConfig")
   public DistributedVirtualPort.Setting defaultPortConfig;

   /**
    * The nested switch bean carries the switch's resource pools and capability.
    */
   @NestedQueryBinding
   @Relationship("DistributedVirtualPortgroup/config/distributedVirtualSwitch")
   public DvPortgroupPropertiesDvsData dvPortGroupDvsRelatedData;

   @Relationship("DistributedVirtualPortgroup/config/distributedVirtualSwitch")
   @Property("AnyDistributedVirtualSwitch/config/pvlanConfig")
   public VmwareDistributedVirtualSwitch.PvlanMapEntry[] pvlanConfig;

   @Property("DistributedVirtualPortgroup/dvsNetworkOffloadsEnabled")
   public Boolean isDvsNetworkOffloadEnabled;
}
