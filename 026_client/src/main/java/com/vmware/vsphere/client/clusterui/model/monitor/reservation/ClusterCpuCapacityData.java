/*
 * Reads a cluster's CPU capacity and its root resource pool's reservation figures. When
 * isVclsEnabled is set, the system VM CPU reservation is added to the pool's reservation capacity
 * before formatting or computing percentages. Without it, the inherited pool-based values are used
 * unchanged.
 */
package com.vmware.vsphere.client.clusterui.model.monitor.reservation;

import com.vmware.cis.data.model.NestedQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;
import com.vmware.vsphere.client.clusterui.util.Util;

@QueryBinding("ClusterComputeResource")
public class ClusterCpuCapacityData extends BaseCapacityData {

   @Property("ClusterComputeResource/totalCpuCapacity")
   protected long totalCapacity;

   @Property("ClusterComputeResource/isVclsEnabled")
   public boolean isVclsEnabled;

   @Property("ClusterComputeResource/systemVmCpuReservationMhz")
   protected long systemVmCpuReservationMhz;

   @NestedQueryBinding
   @Relationship("ClusterComputeResource/resourcePool")
   public ResourcePoolCpuCapacityData resourcePool;

   /**
    * @return the reservation capacity for the cluster.
    */
   @Override
   public String getReservationCapacityFormatted() {
      // Example: pool available 4000 and reserved 2000 plus a system VM reservation of 1000 gives
      // a formatted 7000.
      if (isVclsEnabled) {
         return Util.getCpuFormatted(getResourcePool().getReservationCapacity() + systemVmCpuReservationMhz);
      } else {
         return super.getReservationCapacityFormatted();
      }
   }

   /**
    * @return the percentage value for the reserved cpu capacity.
    */
   @Override
   public double getActivePercentage() {
      if (isVclsEnabled) {
         // The system VM reservation widens only the whole, so with the numbers above the share is
         // 2000 of 7000, not 2000 of 6000.
         return Util.getPercentageValue(getResourcePool().getReservedCapacity(),
               getResourcePool().getReservationCapacity() + systemVmCpuReservationMhz);
      } else {
         return super.getActivePercentage();
      }
   }

   /**
    * @return the VM reservation column formatted.
    */
   public String getVmReservationFormatted() {
      return Util.getCpuFormatted(systemVmCpuReservationMhz);
   }

   /**
    * @return the total cpu capacity column formatted.
    */
   public String getTotalCapacityFormatted() {
      return Util.getCpuFormatted(totalCapacity);
   }

   public double getVclsActivePercentage() {
      // Computed whether or not isVclsEnabled is set; with the numbers above it is 1000 of 7000.
      return Util.getPercentageValue(systemVmCpuReservationMhz,
            getResourcePool().getReservationCapacity() + systemVmCpuReservationMhz);
   }

   @Override
   protected ResourcePoolCpuCapacityData getResourcePool() {
      return resourcePool;
   }

}
