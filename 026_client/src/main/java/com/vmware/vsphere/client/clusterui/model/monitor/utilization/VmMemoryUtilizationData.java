/*
 * Carries memory utilization figures for one virtual machine, read from the property paths in the
 * field annotations, and feeds them to MemoryBaseUtilizationData through the overridden protected
 * accessors. Public getters turn the overhead limit, overhead allocation, used reservation,
 * configured memory and resource size into display strings. The two allocation figures go through
 * private helpers that clamp and combine the raw values before formatting.
 */
package com.vmware.vsphere.client.clusterui.model.monitor.utilization;

import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;
import com.vmware.vim.binding.vim.SharesInfo;
import com.vmware.vise.util.FormatUtil;
import com.vmware.vsphere.client.clusterui.util.Util;

/**
 * This class holds utilization data for a Virtual Machine.
 *
 */
@QueryBinding("VirtualMachine")
public class VmMemoryUtilizationData extends MemoryBaseUtilizationData {

   @Property("VirtualMachine/summary/quickStats/hostMemoryUsage")
   protected Integer consummation;

   @Property("VirtualMachine/summary/quickStats/consumedOverheadMemory")
   protected Integer overheadMemory;

   @Property("VirtualMachine/resourceConfig/memoryAllocation/reservation")
   protected Long reservation;

   @Property("VirtualMachine/resourceConfig/memoryAllocation/limit")
   protected Long limit;

   @Property("VirtualMachine/summary/config/memorySizeMB")
   protected Integer resourceSize;

   @Property("VirtualMachine/resourceConfig/memoryAllocation/shares")
   protected SharesInfo sharesInfo;

   @Property("VirtualMachine/summary/quickStats/staticMemoryEntitlement")
   protected Integer staticEntitlement;

   /**
    * Primitive int, so it cannot be null; getNumMemory casts it to long before formatting.
    */
   @Property("VirtualMachine/config/hardware/memoryMB")
   protected int numMemory;

   @Property("VirtualMachine/resourceConfig/memoryAllocation/overheadLimit")
   protected Long overheadLimit;

   @Property("VirtualMachine/memoryOverheadReservation")
   protected Long overheadAllocation;

   @Relationship("VirtualMachine/cluster")
   @Property("ClusterComputeResource/configurationEx/drsConfig/enabled")
   public boolean clusterDrsEnabled;

   public String getOverheadLimit() {
      return Util.getMbMemoryFormatted(overheadLimit);
   }

   /**
    * Formats the clamped figure from getOverheadAllocationNum rather than the raw field, so a
    * missing value displays as zero.
    */
   public String getOverheadAllocation() {
      return FormatUtil.getStorageFormatted(getOverheadAllocationNum(), 1024L, -1L);
   }

   public String getUsedReservation() {
      return FormatUtil.getStorageFormatted(getUsedReservationNum(), 1024L, -1L);
   }

   public String getNumMemory() {
      return Util.getMbMemoryFormatted((long) numMemory);
   }

   public String getResourceSize() {
      return Util.getMbMemoryFormatted(Util.getLongValue(resourceSize));
   }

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
      return Util.getLongValue(resourceSize);
   }

   @Override
   protected Long getConsummationValue() {
      return Util.getLongValue(consummation);
   }

   @Override
   protected Long getOverallDemand() {
      return Util.getLongValue(overheadMemory);
   }

   @Override
   protected SharesInfo getSharesInfoValue() {
      return sharesInfo;
   }

   @Override
   protected Integer getNumMemoryValue() {
      return numMemory;
   }

   /**
    * Treats a null or negative overhead reservation as 0, so a value of -1 shows as 0 while 2048
    * passes through unchanged.
    */
   private Long getOverheadAllocationNum() {
      return overheadAllocation != null && overheadAllocation >= 0 ? overheadAllocation : 0;
   }

   /**
    * Adds the clamped overhead to the memory reservation scaled by 1024, counting a null
    * reservation as 0. For an overhead of 2048 and a reservation of 512, the result is 2048 + 512
    * * 1024 = 526336.
    */
   private Long getUsedReservationNum() {
      return getOverheadAllocationNum() + (reservation != null ? reservation : 0L) * 1024L;
   }
}
