/*
 * Abstract holder for three policy groups of a network: security, traffic shaping, and teaming and
 * failover, each a nested static class of public fields. Most value fields sit next to a flag that
 * marks whether that value is overridden, so code that reads a value should check its paired flag.
 */
package com.vmware.vsphere.client.h5.network.model;

import com.vmware.vsphere.client.h5.network.host.pnic.model.HostPnicsWithDetailsModel;

/**
 * Base class holding the security, traffic shaping and teaming policies of a network.
 */
public abstract class NetworkPolicyData {
   public SecurityPolicies securityPolicies;

   public TrafficShapingPolicies trafficShapingPolicies;

   public TeamingAndFailover teamingAndFailover;

   /**
    * Security policy settings.
    */
   public static class SecurityPolicies {
      public boolean allowPromiscuousMode;

      public boolean isPromiscuousModeOverriden;

      public boolean macChanges;

      public boolean isMacChangesOverriden;

      public boolean forgedTransmits;

      public boolean isForgedTransmitsOverriden;
   }

   /**
    * Traffic shaping policy settings.
    */
   public static class TrafficShapingPolicies {
      public boolean enabled;

      /**
       * This one flag covers enabled and all three bandwidth and burst values.
       */
      public boolean overridden;

      public long averageBandwidth;

      public long peakBandwidth;

      public long burstSize;
   }

   /**
    * Teaming and failover policy settings.
    */
   public static class TeamingAndFailover {
      public boolean loadBalancingOverridden;

      public String loadBalancing;

      public boolean failureDetectionOverridden;

      public boolean checkBeacon;

      public boolean notifySwitchesOverridden;

      public boolean notifySwitches;

      /**
       * This failback flag pairs with rollingOrder; no field is named failback.
       */
      public boolean failbackOverridden;

      public boolean rollingOrder;

      public boolean failoverOrderOverridden;

      public HostPnicsWithDetailsModel pnics;

      public String[] nicTeamingPolicy;
   }
}
