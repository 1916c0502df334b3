/*
 * Static calculations behind the DRS utilization model classes. They map a delivered-entitlement
 * ratio to a green-yellow-red colour, compute rounded-up delivered percentages, and filter a
 * host's VMs to those powered on with nonzero usage while setting each one's bar width against the
 * host's capacity. They also turn a network rate into a percentage of summed NIC link speed. The
 * filter methods change the VM objects they return, so each call re-sets their bar-width fields.
 */
package com.vmware.vsphere.client.clusterui.model.monitor.drs.utilization;

import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.host.PhysicalNic;

import java.awt.Color;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Various utilities for the data model of the DRS cluster utilization
 * panel
 */
public class DrsClusterUtilizationUtil {

   /**
    * Ratio 1 gives green, 0.6 gives yellow, and 0 gives red. For example, 0.3 takes the else
    * branch with weight 0.5, which gives (250, 117, 78). The only caller shown passes a value
    * capped at 1 and never below 0.
    */
   public static String getCpuEntitlementColor(double entitlement){
      int[] green = new int[] {179, 245, 26};
      int[] yellow = new int[] {245, 229, 150};
      int[] red = new int[] {255, 5, 7};

      Color interpolatedColor;
      if (entitlement >= 0.6) {
         double colorWeight = 1 - (entitlement - 0.6) / 0.4;
         interpolatedColor = ColorUtil.linearInterpolateColor(
               green, yellow, colorWeight);
      } else {
         double colorWeight = 1 - entitlement / 0.6;
         interpolatedColor = ColorUtil.linearInterpolateColor(
               yellow, red, colorWeight);
      }

      String hexColorString = ColorUtil.getHexColor(interpolatedColor);
      return hexColorString;
   }

   /**
    * Usage times 100 divided by entitlement, rounded up. For example, 450 of 600 gives exactly 75,
    * and 451 of 600 gives 75.17, which becomes 76. A zero in either argument returns 0. The result
    * is not capped, so 900 of 600 gives 150.
    */
   public static int getDeliveredPercentage(int entitlement, int overallUsage) {
      if (entitlement != 0 && overallUsage != 0) {
         double overallUsageDecimal = overallUsage * 100.0;
         double doubleValue = (overallUsageDecimal / entitlement);
         return (int) Math.ceil(doubleValue);
      }
      return 0;
   }


   /**
    * A null array gives an empty list. Null items, items with zero or negative usage and VMs that
    * are not powered on are skipped. Each VM that is kept has cpuBarWidth overwritten, so the
    * returned list shares these changed objects with the input array.
    */
   public static List<DrsCpuVmUtilizationData> filterPoweredOnVmsWithCpuUsage(
         DrsCpuVmUtilizationData[] vmData, DrsCpuHostUtilizationData host) {
      if (vmData == null) {
         return Collections.emptyList();
      }

      List<DrsCpuVmUtilizationData> vmsPoweredOn =
            new ArrayList<DrsCpuVmUtilizationData>();
      for (DrsCpuVmUtilizationData vmItem : vmData) {
         if (vmItem != null &&
             vmItem.overallCpuUsage > 0 &&
             vmItem.powerState == VirtualMachine.PowerState.poweredOn) {

            vmItem.cpuBarWidth = getVmBarWidth(vmItem, host);
            vmsPoweredOn.add(vmItem);
         }
      }
      return vmsPoweredOn;
   }

   /**
    * Same filter as for CPU, but it tests overallMemoryUsage and sets both memory bar widths on
    * each VM it keeps.
    */
   public static List<DrsMemoryVmUtilizationData> filterPoweredOnVmsWithMemoryUsage(
         DrsMemoryVmUtilizationData[] vmData, DrsMemoryHostUtilizationData host) {
      if (vmData == null) {
         return Collections.emptyList();
      }

      List<DrsMemoryVmUtilizationData> vmsPoweredOn =
            new ArrayList<DrsMemoryVmUtilizationData>();
      for (DrsMemoryVmUtilizationData vmItem : vmData) {
         if (vmItem != null &&
             vmItem.overallMemoryUsage > 0 &&
             vmItem.powerState == VirtualMachine.PowerState.poweredOn) {

            vmItem.consumedMemoryBarWidth = getConsumedMemoryVmBarWidth(vmItem, host);
            vmItem.activeMemoryBarWidth = getActiveMemoryVmBarWidth(vmItem, host);

            vmsPoweredOn.add(vmItem);
         }
      }
      return vmsPoweredOn;
   }

   private static double getVmBarWidth(DrsCpuVmUtilizationData vm,
            DrsCpuHostUtilizationData host) {
      // hz is a double, so the division keeps fractions. For example, a 2.4 GHz host with 8 cores
      // has 19200 MHz in total, and a VM using 960 MHz gets 5.0. The 0.5 floor keeps any listed
      // VM's width above zero.
      double hostCpuMHz = host.hz / 1000000L;
      double delimiter = hostCpuMHz * host.numCpuCores;
      double nominator = vm.overallCpuUsage * 100.0;
      return Math.max(nominator / delimiter, 0.5);
   }

   private static double getConsumedMemoryVmBarWidth(DrsMemoryVmUtilizationData vm,
         DrsMemoryHostUtilizationData host) {
      // Megabytes become bytes to match memorySize; the int times long multiplication is done in
      // long. For example, 4096 MB on a 64 GiB host gives 6.25.
      double overallMemoryUsageB = vm.overallMemoryUsage * 1048576L;
      double r = 100 * overallMemoryUsageB / host.memorySize;
      return Math.max(r, 0.5);
   }

   /**
    * Same calculation as the consumed width, applied to activeMemoryUsage.
    */
   private static double getActiveMemoryVmBarWidth(DrsMemoryVmUtilizationData vm,
         DrsMemoryHostUtilizationData host) {
      double activeMemoryUsage = vm.activeMemoryUsage * 1048576L;
      double r = 100 * activeMemoryUsage / host.memorySize;
      return Math.max(r, 0.5);
   }

   /**
    * Rate times 100 divided by capacity, rounded half up to 2 decimals. A zero rate or zero
    * capacity returns 0.0, which also avoids dividing by zero.
    */
   public static double getNetworkUtilizationPercentValue(long averageRateKbps, PhysicalNic[] physicalNics) {
      BigDecimal percentValue = new BigDecimal(0);
      if (averageRateKbps != 0) {
         long hostNetworkCapacityKb = getHostNetworkCapacityKb(physicalNics);
         if (hostNetworkCapacityKb != 0 ) {
            percentValue = new BigDecimal(averageRateKbps)
                  .multiply(new BigDecimal(100))
                  .divide(new BigDecimal(hostNetworkCapacityKb), 2, RoundingMode.HALF_UP);
         }
      }
      return percentValue.doubleValue();
   }

   /**
    * Adds speedMb for each NIC that has link speed data. Megabits times 1000 gives kilobits, and
    * dividing by 8 gives kilobytes, truncated by integer division. For example, two 10000 Mb links
    * give 2,500,000, so a rate of 25000 yields 1.00 percent.
    */
   private static long getHostNetworkCapacityKb(PhysicalNic[] physicalNics) {
      long capacityMb = 0;
      long bitsInByte = 8;
      if (physicalNics != null && physicalNics.length > 0) {
         for (PhysicalNic pnic : physicalNics) {
            if (pnic != null && pnic.linkSpeed != null && pnic.linkSpeed.speedMb != 0) {
               capacityMb += pnic.linkSpeed.speedMb;
            }
         }
      }
      return (capacityMb * 1000) / bitsInByte; // Convert in Kb/s
   }

}
