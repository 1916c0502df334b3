/*
 * Abstract base that groups three policy sections, teaming and failover, security and traffic
 * shaping, each as a nested Dto. Subclasses add whatever else they need.
 */
package com.vmware.vsphere.client.h5.network.model;

import com.vmware.vise.core.model.annotation.Dto;
import com.vmware.vsphere.client.h5.network.host.pnic.model.HostPnicsWithDetailsModel;

@Dto
public abstract class NetworkPolicyData {

   public TeamingAndFailover teamingAndFailover;
   public SecurityPolicies securityPolicies;
   public TrafficShapingPolicies trafficShapingPolicies;

   /**
    * Settings are paired with Overridden flags. loadBalancing and nicTeamingPolicy are kept as
    * plain strings rather than typed policy values.
    */
   @Dto
   public static class TeamingAndFailover {
      public boolean loadBalancingOverridden;
      public String loadBalancing; // Alternatively use HostNicTeamingPolicyMode type
      public String[] nicTeamingPolicy; // Alternatively use HostNicTeamingPolicy type
      public boolean failureDetectionOverridden;
      public boolean checkBeacon;
      public boolean notifySwitchesOverridden;
      public boolean notifySwitches;
      public boolean failbackOverridden;
      public boolean rollingOrder;
      public boolean failoverOrderOverridden;
      public HostPnicsWithDetailsModel pnics;
   }

   @Dto
   public static class TrafficShapingPolicies {
      public boolean overridden;
      public boolean enabled;
      public long averageBandwidth;
      public long peakBandwidth;
      public long burstSize;
   }

   /**
    * Each of the three security settings has its own Overridden flag, unlike traffic shaping,
    * which shares one overridden flag for all its values.
    */
   @Dto
   public static class SecurityPolicies {
      public boolean isPromiscuousModeOverriden;
      public boolean allowPromiscuousMode;
      public boolean isMacChangesOverriden;
      public boolean macChanges;
      public boolean isForgedTransmitsOverriden;
      public boolean forgedTransmits;
   }
}
