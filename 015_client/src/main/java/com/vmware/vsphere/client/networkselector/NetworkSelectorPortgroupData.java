package com.vmware.vsphere.client.networkselector;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.data;

/**
 * Represents a temporary data model for all visible fields of the NetworkSelector command.
 */
@data
public class NetworkSelectorPortgroupData extends DataObjectImpl {
   /**
    * Fixed serialization version. Changing it breaks deserializing previously written instances.
    */
   private static final long serialVersionUID = 1L;
   // object reference
   public ManagedObjectReference networkRef;

   // Whether extended data is present and the kind of network.
   public Boolean isExtendedData;
   /**
    * These are boxed Booleans, so each flag starts null rather than false until it is set.
    */
   public Boolean isStandardNetwork;
   public Boolean isOpaqueNetwork;
   public Boolean isUplink;

   // Name of port group.
   public String name;
   public String dvsName;
   public String ipPoolName;

   // Security policy.
   public Boolean securityAllowPromiscuous;
   public Boolean securityMacChanges;
   public Boolean securityForgedTransmits;

   // Traffic shaping policy.
   public Boolean trafficShapingInStatus;
   /**
    * These are Long rather than long, so unset bandwidth and burst values stay null instead of 0.
    */
   public Long trafficShapingInAvgBw;
   public Long trafficShapingInPeakBw;
   public Long trafficShapingInBurstSize;

   public Boolean trafficShapingOutStatus;
   public Long trafficShapingOutAvgBw;
   public Long trafficShapingOutPeakBw;
   public Long trafficShapingOutBurstSize;

   // Teaming policy.
   public String failoverLoadBalancing;
   public Boolean failoverFailureDetection;
   public Boolean failoverNotifySwitches;
   public Boolean failoverFailback;
   /**
    * Uplink lists are held as text, not as arrays.
    */
   public String failoverActiveUplinksText;
   public String failoverStandbyUplinksText;
   public String failoverUnusedUplinksText;

   //user defined NetIoPools name
   public String networkResourcePoolName;
   //if this network is associated with user defined NetIoPools
   public Boolean isNetworkResourcePoolAssociated = true;

   // Health status.
   public Boolean monitoringStatus;
   public Boolean portBlockingStatus;

   // Number of VMs attached to the port group.
   public Integer vmCount;
   // Number of ports.
   public Integer portCount;

   public String type;

   /**
    * VLAN details are Strings, so IDs are carried as text.
    */
   public String vlanId;
   public String secondaryVlanId;
   public String pvlanType;
   public String vlanType;

   // host accessible flag
   public Boolean isAccessible;
}
