package com.vmware.vsphere.client.dvpg.api;

import com.vmware.vise.core.model.annotation.Dto;

/**
 * Data Holder class for DV Portgroup properties and policyCapabilities to be shown in the DV Portgroup
 * summary.
 */
@Dto
public class DvPortgroupProperties extends DvPortgroupPortProperties {
   public String name;

   public String description;

   public String portBinding;

   public Boolean portAllocation;

   public int numberOfPorts;

   public String vmVnicResourcePoolName;

   // NSX-T properties
   public String logicalSwitchId;
   public String segmentId;
   public String transportZone;
   public HostNetworkDetailsData.PortPolicy.Vlan vlan;
   public Integer vni;

   // True for NSX-T project portgroup
   public boolean isNsxPortgroup;

   // True if NetworkOffload is enabled on NSXT DVS
   public boolean isDvsNetworkOffloadEnabled;

}
