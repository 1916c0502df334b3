/*
 * Holds a masterName string and fifteen int counters of hosts or agents in different states; each
 * counter is an independent public field, and no code here keeps them consistent with each other.
 */
package com.vmware.vsphere.client.cluster;

public class HostHaRuntimeInfo {

   public String masterName;

   public int hostsConnectedCount;
   public int hostsNotConnectedCount;
   public int hostsUnreachableCount;
   public int agentUnreachableCount;
   public int agentRetryingCount;
   public int configErrorCount;
   public int networkPartitionedCount;
   public int networkIsolatedCount;
   public int agentInitializingCount;
   public int hostsDisconnectedFromVcCount;
   public int hostsInStandByCount;
   public int hostsInMaitenanceModeCount;
   public int hostsDisconnectedWithUninitError;
   public int hostsInStandByWithUninitError;
   public int hostsInMaintenanceWithUninitError;

}
