/*
 * VM-level node of the memory utilization tree. It reads host and guest memory quickstats plus the
 * memory entitlement, and holds two bar widths set by the host-level filter. Its getters format
 * these as data sizes and compute the delivered percentage.
 */
package com.vmware.vsphere.client.clusterui.model.monitor.drs.utilization;

import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vise.util.FormatUtil;

/**
 * Wrapper class for Drs cluster VM memory utilization data
 */

@QueryBinding("VirtualMachine")
public class DrsMemoryVmUtilizationData extends VmUtilizationData {
   /**
    * Holds hostMemoryUsage; the utility converts it from megabytes to bytes when computing the
    * consumed bar width.
    */
   @Property("VirtualMachine/summary/quickStats/hostMemoryUsage")
   public int overallMemoryUsage;

   /**
    * Holds guestMemoryUsage and feeds the active bar width.
    */
   @Property("VirtualMachine/summary/quickStats/guestMemoryUsage")
   public int activeMemoryUsage;

   @Property("VirtualMachine/summary/quickStats/distributedMemoryEntitlement")
   transient int memoryEntitlement;

   /**
    * Both widths are 0 until filterPoweredOnVmsWithMemoryUsage sets them.
    */
   public double consumedMemoryBarWidth;
   public double activeMemoryBarWidth;

   public String getOverallMemoryUsageText() {
      return FormatUtil.getDataSizeFormatted(overallMemoryUsage, 2, 1048576L, -1, true);
   }

   public String getActiveMemoryUsageText() {
      return FormatUtil.getDataSizeFormatted(activeMemoryUsage, 2, 1048576L, -1, true);
   }

   public String getMemoryEntitlementText() {
      return FormatUtil.getDataSizeFormatted(memoryEntitlement, 2, 1048576L, -1, true);
   }

   /**
    * Rounded up and uncapped, as for CPU; unlike the CPU class, this one has no colour getter.
    */
   public int getMemoryDeliveredPercentage() {
      return DrsClusterUtilizationUtil.getDeliveredPercentage(memoryEntitlement, overallMemoryUsage);
   }
}
