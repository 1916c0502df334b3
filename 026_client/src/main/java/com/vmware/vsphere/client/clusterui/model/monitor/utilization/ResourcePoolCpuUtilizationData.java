/*
 * Binds an AnyResourcePool query to the CPU model in CpuBaseUtilizationData. Each abstract getter
 * returns its matching bound field, and the base classes compute the limit, reservation, shares
 * and percentages from these fields. A null boxed field counts as 0 when getMaxValueNum builds the
 * scale.
 */
package com.vmware.vsphere.client.clusterui.model.monitor.utilization;

import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;
import com.vmware.vim.binding.vim.SharesInfo;

@QueryBinding("AnyResourcePool")
public class ResourcePoolCpuUtilizationData extends CpuBaseUtilizationData {
   @Property("AnyResourcePool/summary/quickStats/overallCpuUsage")
   protected Long consummation;

   @Property("AnyResourcePool/summary/quickStats/overallCpuDemand")
   protected Long overallCpuDemand;

   @Property("AnyResourcePool/config/cpuAllocation/reservation")
   protected Long reservation;

   @Property("AnyResourcePool/config/cpuAllocation/limit")
   protected Long limit;

   /**
    * The pool's maxUsage is one of the five candidates for the percentage scale in getMaxValueNum.
    */
   @Property("AnyResourcePool/runtime/cpu/maxUsage")
   protected Long resourceSize;

   @Property("AnyResourcePool/config/cpuAllocation/shares")
   protected SharesInfo sharesInfo;

   @Property("AnyResourcePool/summary/quickStats/staticCpuEntitlement")
   protected Integer staticEntitlement;

   /**
    * Read across the pool's cluster relationship, so the value comes from the owning cluster's DRS
    * configuration, not from the pool itself.
    */
   @Relationship("AnyResourcePool/cluster")
   @Property("ClusterComputeResource/configurationEx/drsConfig/enabled")
   public boolean clusterDrsEnabled;

   @Override
   protected Long getLimitValue() {
      return limit;
   }

   @Override
   protected Long getReservationValue() {
      return reservation;
   }

   @Override
   protected Integer getStaticEntitlementValue() {
      return staticEntitlement;
   }

   @Override
   protected Long getResourceSizeValue() {
      return resourceSize;
   }

   @Override
   protected Long getConsummationValue() {
      return consummation;
   }

   @Override
   protected Long getOverallDemand() {
      return overallCpuDemand;
   }

   @Override
   protected SharesInfo getSharesInfoValue() {
      return sharesInfo;
   }

   // TODO: how to get the number of CPUs for resource pool?
   @Override
   protected Integer getNumCPU() {
      // The same 4 is returned for every pool, so getSharesInfo never takes its empty-string
      // branch and always passes 4 to UtilizationUtil.getCpuShares.
      return 4;
   }
}
