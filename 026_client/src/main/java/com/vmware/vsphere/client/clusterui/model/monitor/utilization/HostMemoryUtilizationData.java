/*
 * Binds a HostSystem query to host memory figures. It converts the host's memory size to megabytes
 * so that it matches the pool's overhead and consumed values in formatting and in percentages.
 */
package com.vmware.vsphere.client.clusterui.model.monitor.utilization;

import com.vmware.cis.data.model.NestedQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;
import com.vmware.vsphere.client.clusterui.util.Util;

@QueryBinding("HostSystem")
public class HostMemoryUtilizationData {
   @Property("HostSystem/summary/hardware/memorySize")
   protected long memorySize;

   @NestedQueryBinding
   @Relationship("HostSystem/rootRp")
   protected ResourcePoolMemoryQuickStats resourcePool;

   public String getMemoryCapacityFormatted() {
      return Util.getMbMemoryFormatted(getMemorySizeMb());
   }

   public String getMemoryOverheadFormatted() {
      // The pool is dereferenced without a null check, so it must be bound before this getter or
      // the ones below are called.
      return Util.getMbMemoryFormatted(resourcePool.overheadMemory);
   }

   public String getMemoryConsumedFormatted() {
      return Util.getMbMemoryFormatted(resourcePool.consumedMemory);
   }

   public double getMemoryOverheadPercentage() {
      return Util.getPercentageValue(resourcePool.overheadMemory, getMemorySizeMb());
   }

   public double getMemoryConsumedPercentage() {
      return Util.getPercentageValue(resourcePool.consumedMemory, getMemorySizeMb());
   }

   /**
    * Divides by 1048576 (1024 × 1024) with truncation, so 17179869184 gives 16384, and any size
    * under 1048576 gives 0.
    */
   private long getMemorySizeMb() {
      return memorySize / 1048576l;
   }
}
