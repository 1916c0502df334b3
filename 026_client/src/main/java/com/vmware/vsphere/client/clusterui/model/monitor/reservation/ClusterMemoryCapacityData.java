/*
 * Reads a cluster's memory capacity and its root resource pool's reservation figures. When
 * isVclsEnabled is set, the system VM memory reservation is converted from MB to bytes and added
 * to the pool's reservation capacity. Pool values are treated as bytes, while totalCapacity and
 * the system VM figure are formatted as MB.
 */
package com.vmware.vsphere.client.clusterui.model.monitor.reservation;

import com.vmware.cis.data.model.NestedQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;
import com.vmware.vsphere.client.clusterui.util.Util;

@QueryBinding("ClusterComputeResource")
public class ClusterMemoryCapacityData extends BaseCapacityData {

   @Property("ClusterComputeResource/totalMemoryCapacity")
   protected long totalCapacity;

   @Property("ClusterComputeResource/isVclsEnabled")
   public boolean isVclsEnabled;

   @Property("ClusterComputeResource/systemVmMemReservationMb")
   private long systemVmMemReservationMb;
   
   @NestedQueryBinding
   @Relationship("ClusterComputeResource/resourcePool")
   public ResourcePoolMemoryCapacityData resourcePool;

   /**
    * @return the reservation capacity for the cluster.
    */
   @Override
   public String getReservationCapacityFormatted() {
      if (isVclsEnabled) {
         // Example: a 256 MB system VM reservation adds 268,435,456 bytes to the pool's available
         // plus reserved bytes before formatting.
         return Util.getBytesMemoryFormatted(getResourcePool().getReservationCapacity() + convertToByte(systemVmMemReservationMb));
      } else {
         return super.getReservationCapacityFormatted();
      }
   }

   /**
    * @return the percentage value for the reserved memory capacity.
    */
   @Override
   public double getActivePercentage() {
      if (isVclsEnabled) {
         // The converted system VM bytes enlarge only the whole, not the reserved part.
         return Util.getPercentageValue(getResourcePool().getReservedCapacity(), 
               getResourcePool().getReservationCapacity() + convertToByte(systemVmMemReservationMb));
      } else {
         return super.getActivePercentage();
      }
   }

   /**
    * @return the VM reservation column formatted.
    */
   public String getVmReservationFormatted() {
      return Util.getMbMemoryFormatted(systemVmMemReservationMb);
   }

   /**
    * @return the total memory capacity column formatted.
    */
   public String getTotalCapacityFormatted() {
      return Util.getMbMemoryFormatted(totalCapacity);
   }

   public double getVclsActivePercentage() {
      // Part and whole both use the converted byte value, so their units match the pool figures.
      return Util.getPercentageValue(convertToByte(systemVmMemReservationMb),
            getResourcePool().getReservationCapacity() + convertToByte(systemVmMemReservationMb));
   }

   @Override
   protected ResourcePoolMemoryCapacityData getResourcePool() {
      return resourcePool;
   }
   
   /**
    * Multiplies by 1024 twice: 1 MB becomes 1,048,576 bytes.
    */
   private long convertToByte(long value) {
      return value * 1024 * 1024;
   }
}
