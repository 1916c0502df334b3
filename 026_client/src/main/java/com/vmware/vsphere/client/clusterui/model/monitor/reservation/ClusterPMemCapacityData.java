/*
 * Reads a cluster's persistent memory capacity, reservation and failover figures plus per-VM usage
 * rows, and derives the free part of the reservation capacity. Every formatted value goes through
 * the MB formatter. Every percentage uses totalPMemReservationCapacity as the whole, so the VM,
 * failover and available percentages split that one capacity.
 */
package com.vmware.vsphere.client.clusterui.model.monitor.reservation;

import com.vmware.cis.data.model.NestedQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;
import com.vmware.vsphere.client.clusterui.util.Util;

@QueryBinding("ClusterComputeResource")
public class ClusterPMemCapacityData {

   @Property("ClusterComputeResource/pmemHaCapable")
   public boolean pMemHaCapable;
   
   @Property("ClusterComputeResource/configurationEx/dasConfig/admissionControlPolicy/pMemAdmissionControlEnabled")
   public boolean pMemAdmissionControlEnabled;
   
   /**
    * transient keeps this field and pMemFailoverReservation out of Java serialization, while the
    * query still fills them for the getters.
    */
   @Property("ClusterComputeResource/totalPMemCapacity")
   private transient long totalPMemCapacity;

   @Property("ClusterComputeResource/totalPMemReservationCapacity")
   public long totalPMemReservationCapacity;
   
   @Property("ClusterComputeResource/pMemFailoverReservation")
   private transient long pMemFailoverReservation;
   
   @Property("ClusterComputeResource/pMemVmReservation")
   public long pMemVmReservation;

   @NestedQueryBinding
   @Relationship("ClusterComputeResource/vm")
   public VmPMemReservationUsersData[] vmPMemUsageData;
   
   /**
    * Example: a 1000 MB reservation capacity minus 200 MB failover and 300 MB VM reservation
    * leaves 500 MB. No lower bound is applied, so reservations larger than the capacity yield a
    * negative value.
    */
   public long getAvailablePMem() {
      return totalPMemReservationCapacity - pMemFailoverReservation - pMemVmReservation;
   }
   
   public String getTotalPMemCapacityFormatted() {
      return Util.getMbMemoryFormatted(totalPMemCapacity);
   }
   
   public String getTotalPMemReservationCapacityFormatted() {
      return Util.getMbMemoryFormatted(totalPMemReservationCapacity);
   }
   
   public String getPMemVmReservationFormatted() {
      return Util.getMbMemoryFormatted(pMemVmReservation);
   }
   
   public String getAvailablePMemFormatted() {
      return Util.getMbMemoryFormatted(getAvailablePMem());
   }
   
   public String getPMemFailoverReservationFormatted() {
      return Util.getMbMemoryFormatted(pMemFailoverReservation);
   }

   public double getPMemVmReservationPercentage() {
      return Util.getPercentageValue(pMemVmReservation, totalPMemReservationCapacity);
   }
   
   /**
    * Built on getAvailablePMem, so it carries any negative result into the percentage.
    */
   public double getAvailablePMemPercentage() {
      return Util.getPercentageValue(getAvailablePMem(), totalPMemReservationCapacity);
   }
   
   public double getPMemFailoverReservationPercentage() {
      return Util.getPercentageValue(pMemFailoverReservation, totalPMemReservationCapacity);
   }
}
