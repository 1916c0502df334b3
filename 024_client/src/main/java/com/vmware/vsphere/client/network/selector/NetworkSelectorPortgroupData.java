package com.vmware.vsphere.client.network.selector;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.data;

/**
 * Simple class that stores the loaded data for portgroups. In order to allow single source of
 * loading of the properties for the network entities this class contains all the standard network,
 * distributed portgroup and uplink portgroup properties.
 *
 * Note: Whenever a new portgroup property is loaded, it needs to be added to this class.
 */
@data
public class NetworkSelectorPortgroupData extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   public ManagedObjectReference networkRef;

   /**
    * Boxed types let null mean "not loaded", which stays distinct from false or zero.
    */
   public Boolean isExtendedData;

   /**
    * This is a calculated field which based and other properties. It is calculated for the convince
    * of the view representations code.
    */
   public Boolean isStandardNetwork;

   /**
    * This is a property which would be calculated on the server. It determines whether the network
    * is an uplink portgroup
    */
   public Boolean isUplink;

   public String name;

   public String dvsName;

   public String ipPoolName;

   public Boolean securityAllowPromiscuous;

   public Boolean securityMacChanges;

   public Boolean securityForgedTransmits;

   // ---- Traffic Shaping Properties --

   public Boolean trafficShapingInStatus;

   public Long trafficShapingInAvgBw;

   public Long trafficShapingInPeakBw;

   public Long trafficShapingInBurstSize;

   public Boolean trafficShapingOutStatus;

   public Long trafficShapingOutAvgBw;

   public Long trafficShapingOutPeakBw;

   public Long trafficShapingOutBurstSize;

   // ---- Failover Properties ----

   public String failoverLoadBalancing;

   public Boolean failoverFailureDetection;

   public Boolean failoverNotifySwitches;

   public Boolean failoverFailback;

   public String failoverActiveUplinksText;

   public String failoverStandbyUplinksText;

   public String failoverUnusedUplinksText;

   // ---- Network Resource Pool ---

   public String networkResourcePoolName;

   /**
    * This is the only field with a default: a portgroup reads as associated with a pool unless a
    * loader sets this to false.
    */
   public Boolean isNetworkResourcePoolAssociated = true;

   // ---- Monitoring Properties --
   public Boolean monitoringStatus;

   // ---- Blocking Properties --

   public Boolean portBlockingStatus;

   /**
    * The counts are Integer, so an unloaded count stays null rather than reading as 0.
    */
   public Integer vmCount;

   public Integer portCount;

   // ---- VLAN properties

   /**
    * Type for the distributed virtual portgroup. Accepted values are:
    *
    * "earlyBinding" or "ephemeral".
    */
   public String type;

   public String vlanId;

   public String secondaryVlanId;

   public String pvlanType;

   public String vlanType;

   /**
    * Test Boolean fields with Boolean.TRUE.equals(...), because unboxing a null one throws
    * NullPointerException.
    */
   public Boolean isAccessible;

}
