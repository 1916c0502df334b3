/*
 * Binds a HostSystem query to host CPU figures. Capacity comes from totalCpuCapacity, and consumed
 * and active CPU come from the host's root resource pool fetched as a nested binding.
 */
package com.vmware.vsphere.client.clusterui.model.monitor.utilization;

import com.vmware.cis.data.model.NestedQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;
import com.vmware.vsphere.client.clusterui.util.Util;

@QueryBinding("HostSystem")
public class HostCpuUtilizationData {
   @Property("HostSystem/totalCpuCapacity")
   long totalCpuCapacity;

   @NestedQueryBinding
   @Relationship("HostSystem/rootRp")
   ResourcePoolCpuQuickStats resourcePool;

   public String getCpuCapacityFormatted() {
      return Util.getCpuFrequencyFormatted(totalCpuCapacity);
   }

   /**
    * When the pool or its value is missing, the string getters return an empty string and the
    * percentage getters return 0.
    */
   public String getCpuConsumedFormatted() {
      return resourcePool != null && resourcePool.consumedCpu != null
         ? Util.getCpuFrequencyFormatted(resourcePool.consumedCpu)
         : "";
   }

   public String getCpuActiveFormatted() {
      return resourcePool != null && resourcePool.activeCpu != null
         ? Util.getCpuFrequencyFormatted(resourcePool.activeCpu) 
         : "";
   }

   /**
    * For example, consumed 1500 against capacity 6000 sends 1500 and 6000 to
    * Util.getPercentageValue.
    */
   public double getCpuConsumedPercentage() {
      return resourcePool != null && resourcePool.consumedCpu != null
         ? Util.getPercentageValue(resourcePool.consumedCpu.longValue(), totalCpuCapacity)
         : 0d;
   }

   public double getCpuActivePercentage() {
      return resourcePool != null && resourcePool.activeCpu != null
         ? Util.getPercentageValue(resourcePool.activeCpu.longValue(), totalCpuCapacity)
         : 0d;
   }
}
