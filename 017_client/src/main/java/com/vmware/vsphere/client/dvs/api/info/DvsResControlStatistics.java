/*
 * Holds resource control statistics for one distributed switch, keyed by its UUID: physical NIC
 * link speeds and counts, bandwidth totals, reservations and limits.
 */
package com.vmware.vsphere.client.dvs.api.info;

/**
 * POJO containing dvs resource control statistics.
 */
public class DvsResControlStatistics {
   public String dvsUuid;
   public int maxPnicLinkSpeed;
   public int minPnicLinkSpeed;
   public int pnicCapacityRatio;
   public int totalPnicCount;
   public int excludedPnicCount;
   /**
    * Totals use long fields, while the traffic reservations and the limit use int.
    */
   public long totalPnicBandwidth;
   public int reservedInfrastructureTrafficBandwidth;
   public int reservedVmTrafficBandwidth;
   public int vmTrafficLimit;
   public long totalVmVnicPoolBandwidth;
   public long reservedVmVnicPoolBandwidth;
   public long aggregatedVmBandwidthReservation;
}
