/*
 * VM-level node of the CPU utilization tree. It holds three CPU quickstats read by query and a bar
 * width set by the host-level filter. Its getters format the quickstats as frequencies and rate
 * how much of the entitlement is being delivered, both as a colour and as a percentage.
 */
package com.vmware.vsphere.client.clusterui.model.monitor.drs.utilization;

import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vise.util.FormatUtil;

/**
 * Wrapper class for Drs cluster VM CPU utilization data
 */
@QueryBinding("VirtualMachine")
public class DrsCpuVmUtilizationData extends VmUtilizationData {
   @Property("VirtualMachine/summary/quickStats/overallCpuUsage")
   public transient int overallCpuUsage;

   @Property("VirtualMachine/summary/quickStats/overallCpuDemand")
   transient int overallCpuDemand;

   @Property("VirtualMachine/summary/quickStats/distributedCpuEntitlement")
   transient int cpuEntitlement;

   /**
    * Not query-bound: it stays 0 until filterPoweredOnVmsWithCpuUsage sets it.
    */
   public double cpuBarWidth;

   public String getOverallCpuUsageText() {
      return FormatUtil.getFrequencyFormatted(
            overallCpuUsage, 2, 1000000L, -1, true);
   }

   public String getOverallCpuDemandText() {
      return FormatUtil.getFrequencyFormatted(
            overallCpuDemand, 2, 1000000L, -1, true);
   }

   public String getCpuEntitlementText() {
      return FormatUtil.getFrequencyFormatted(
            cpuEntitlement, 2, 1000000L, -1, true);
   }

   /**
    * Uses the capped ratio, while the percentage below is uncapped. For example, usage 900 against
    * entitlement 600 gives green here but 150 percent below.
    */
   public String getCpuEntitlementColor() {
      double entitlement = getCpuDelivered();
      return DrsClusterUtilizationUtil.getCpuEntitlementColor(entitlement);
   }

   public int getCpuDeliveredPercentage() {
      return DrsClusterUtilizationUtil.getDeliveredPercentage(cpuEntitlement, overallCpuUsage);
   }

   private double getCpuDelivered() {
      // A zero entitlement gives 0, which maps to red, and a ratio above 1 is capped at 1.
      return Math.min(1, cpuEntitlement > 0  ?  (double)overallCpuUsage / cpuEntitlement : 0);
   }
}
