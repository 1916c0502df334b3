/*
 * Binds a ClusterComputeResource query to cluster memory figures. Capacity comes from
 * resourceUsage.memCapacityMB, overhead and consumed memory come from the cluster's resource pool
 * fetched as a nested binding, and system VM memory comes from its own property. Each percentage
 * divides by that same capacity, and each formatted getter passes a megabyte value to
 * Util.getMbMemoryFormatted.
 */
package com.vmware.vsphere.client.clusterui.model.monitor.utilization;

import com.vmware.cis.data.model.NestedQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;
import com.vmware.vim.binding.vim.cluster.ResourceUsageSummary;
import com.vmware.vsphere.client.clusterui.util.Util;

@QueryBinding("ClusterComputeResource")
public class ClusterMemoryUtilizationData {
   @Property("ClusterComputeResource/isVclsEnabled")
   public boolean isVclsEnabled;

   @Property("ClusterComputeResource/resourceUsage")
   protected ResourceUsageSummary resourceUsage;

   @NestedQueryBinding
   @Relationship("ClusterComputeResource/resourcePool")
   protected ResourcePoolMemoryQuickStats resourcePool;

   @Property("ClusterComputeResource/systemVmMemConsumptionMb")
   protected long systemVmMemConsumptionMb;

   /**
    * None of these getters test resourcePool or resourceUsage for null, so both must be bound
    * before any of them is called.
    */
   public String getVmConsumptionFormatted() {
      return Util.getMbMemoryFormatted(systemVmMemConsumptionMb);
   }

   public double getVclsMemoryConsumedPercentage() {
      return Util.getPercentageValue(systemVmMemConsumptionMb, resourceUsage.memCapacityMB);
   }

   public String getMemoryCapacityFormatted() {
      // The capacity is cast to long before formatting and is otherwise passed as is, with no
      // scaling.
      return Util.getMbMemoryFormatted((long)resourceUsage.memCapacityMB);
   }

   public String getMemoryOverheadFormatted() {
      return Util.getMbMemoryFormatted(resourcePool.overheadMemory);
   }

   public String getMemoryConsumedFormatted() {
      return Util.getMbMemoryFormatted(resourcePool.consumedMemory);
   }

   public double getMemoryOverheadPercentage() {
      return Util.getPercentageValue(resourcePool.overheadMemory, resourceUsage.memCapacityMB);
   }

   public double getMemoryConsumedPercentage() {
      return Util.getPercentageValue(resourcePool.consumedMemory, resourceUsage.memCapacityMB);
   }
}
