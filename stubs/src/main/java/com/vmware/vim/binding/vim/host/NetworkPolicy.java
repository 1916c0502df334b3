// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.host;

import com.vmware.vim.binding.vmodl.DataObject;

public class NetworkPolicy extends DataObject {
   private static final long serialVersionUID = 1L;

   public NetworkPolicy.SecurityPolicy security;
   public NetworkPolicy.NicTeamingPolicy nicTeaming;
   public NetworkPolicy.TrafficShapingPolicy shapingPolicy;

   public static class NicFailureCriteria extends DataObject {
      private static final long serialVersionUID = 1L;

      public Boolean checkBeacon;
   }

   public static class NicOrderPolicy extends DataObject {
      private static final long serialVersionUID = 1L;

      public String[] activeNic;
      public String[] standbyNic;
   }

   public static class NicTeamingPolicy extends DataObject {
      private static final long serialVersionUID = 1L;

      public String policy;
      public Boolean notifySwitches;
      public Boolean rollingOrder;
      public NetworkPolicy.NicFailureCriteria failureCriteria;
      public NetworkPolicy.NicOrderPolicy nicOrder;
   }

   public static class SecurityPolicy extends DataObject {
      private static final long serialVersionUID = 1L;

      public Boolean allowPromiscuous;
      public Boolean macChanges;
      public Boolean forgedTransmits;
   }

   public static class TrafficShapingPolicy extends DataObject {
      private static final long serialVersionUID = 1L;

      public Boolean enabled;
      public Long averageBandwidth;
      public Long peakBandwidth;
      public Long burstSize;
   }
}
