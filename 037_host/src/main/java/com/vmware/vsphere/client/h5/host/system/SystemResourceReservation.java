package com.vmware.vsphere.client.h5.host.system;

/**
 * Contains information about system resource reservations.
 */
public class SystemResourceReservation {

   public final String cpuAllocation;
   public final String memoryAllocation;

   /**
    * Requires {@link #cpuAllocation} and {@link #memoryAllocation}.
    */
   public SystemResourceReservation(String cpuAllocation, String memoryAllocation) {
      // Either value may be null; the provider passes null for a reservation total of zero.
      this.cpuAllocation = cpuAllocation;
      this.memoryAllocation = memoryAllocation;
   }
}
