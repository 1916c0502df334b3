/*
 * Binds a ClusterComputeResource query to CPU figures for the cluster. Capacity comes from
 * resourceUsage, consumed and active CPU come from the cluster's resource pool fetched as a nested
 * binding, and system VM use comes from its own property. Every percentage divides by
 * resourceUsage.cpuCapacityMHz. Each formatted getter passes a raw MHz value to
 * Util.getCpuFrequencyFormatted.
 */
package com.vmware.vsphere.client.clusterui.model.monitor.utilization;

import com.vmware.cis.data.model.NestedQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;
import com.vmware.vim.binding.vim.cluster.ResourceUsageSummary;
import com.vmware.vsphere.client.clusterui.util.Util;

@QueryBinding("ClusterComputeResource")
public class ClusterCpuUtilizationData {
   @Property("ClusterComputeResource/isVclsEnabled")
   public boolean isVclsEnabled;

   @Property("ClusterComputeResource/resourceUsage")
   ResourceUsageSummary resourceUsage;

   /**
    * Filled by a nested query over the resourcePool relationship, and its Long values are
    * null-checked by the percentage getters below.
    */
   @NestedQueryBinding
   @Relationship("ClusterComputeResource/resourcePool")
   ResourcePoolCpuQuickStats resourcePool;

   @Property("ClusterComputeResource/systemVmCpuConsumptionMhz")
   protected long systemVmCpuConsumptionMhz;

   public String getVmConsumptionFormatted() {
      return Util.getCpuFrequencyFormatted(systemVmCpuConsumptionMhz);
   }

   public double getVclsCpuConsumedPercentage() {
      return Util.getPercentageValue(systemVmCpuConsumptionMhz, resourceUsage.cpuCapacityMHz);
   }

   public String getCpuCapacityFormatted() {
      return Util.getCpuFrequencyFormatted(resourceUsage.cpuCapacityMHz);
   }

   public String getCpuConsumedFormatted() {
      return Util.getCpuFrequencyFormatted(resourcePool.consumedCpu);
   }

   public String getCpuActiveFormatted() {
      return Util.getCpuFrequencyFormatted(resourcePool.activeCpu);
   }

   /**
    * Returns 0 when the pool, the usage summary or the consumed value is absent. For example,
    * consumed 3000 against capacity 12000 sends 3000 and 12000 to Util.getPercentageValue.
    */
   public double getCpuConsumedPercentage() {
      return resourcePool != null && resourceUsage != null && resourcePool.consumedCpu != null
         ? Util.getPercentageValue(resourcePool.consumedCpu.longValue(), resourceUsage.cpuCapacityMHz)
         : 0d;
   }

   /**
    * Uses the same guards as the consumed percentage, but with the pool's demand value, activeCpu.
    */
   public double getCpuActivePercentage() {
      return resourcePool != null && resourceUsage != null && resourcePool.activeCpu != null
         ? Util.getPercentageValue(resourcePool.activeCpu.longValue(), resourceUsage.cpuCapacityMHz)
         : 0d;
   }
}
