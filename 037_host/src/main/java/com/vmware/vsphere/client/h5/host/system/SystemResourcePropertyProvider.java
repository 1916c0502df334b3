/*
 * Reads a host's system resource entries, keeps only the configs under three fixed keys, and adds
 * up their CPU and memory reservations. Each non-zero total is formatted to two decimals and put
 * into a SystemResourceReservation. A zero total leaves that field null, so a null field means
 * nothing was reserved or no entry matched. getSystemResourceReservations does the work and
 * getConfigForKey is its filter step.
 */
package com.vmware.vsphere.client.h5.host.system;

import com.vmware.vim.binding.vim.ResourceConfigSpec;
import com.vmware.vim.binding.vim.host.SystemResourceInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.internal.PropertyProviderBean;
import com.vmware.vise.data.query.type;
import com.vmware.vise.data.query.util.QueryExecutor;
import com.vmware.vise.util.FormatUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Property provider for {@link SystemResourceReservation}.
 */
public class SystemResourcePropertyProvider implements PropertyProviderBean {

   /**
    * Supplied by the constructor and used only to read the host's systemResources.child property.
    */
   private QueryExecutor queryExecutor;

   public SystemResourcePropertyProvider(QueryExecutor queryExecutor) {
      this.queryExecutor = queryExecutor;
   }

   /**
    * Getter for system resource reservations.
    * @throws Exception
    */
   @type("HostSystem")
   public SystemResourceReservation getSystemResourceReservations(ManagedObjectReference hostRef)
         throws Exception {
      // Decimal places passed to both FormatUtil calls.
      int decimal = 2;
      // Passed to FormatUtil as the unit argument for the CPU frequency total.
      int megaHz = 1000000;

      // Must not be null, because getConfigForKey iterates it directly.
      SystemResourceInfo[] resourceInfo = (SystemResourceInfo[]) queryExecutor.getProperty(
            hostRef, "systemResources.child");

      // Get only VMware components.
      String[] properties = new String[] { "host/system", "host/vim", "host/iofilters" };
      // Configs come back grouped in key order, and entries with other keys are dropped.
      List<ResourceConfigSpec> targetConfigs = getConfigForKey(properties, resourceInfo);
      String cpuAllocationFormatted = null;
      String memoryAllocationFormatted = null;
      // Boxed totals that are unboxed on every addition; for example, CPU reservations of 100 and
      // 250 give 350.
      Long cpuAllocation = 0L;
      Long memoryAllocation = 0L;

      for (ResourceConfigSpec targetConfig : targetConfigs) {
         // An allocation or reservation that is null is skipped, not counted as zero.
         if (targetConfig.cpuAllocation != null
               && targetConfig.cpuAllocation.reservation != null) {
            cpuAllocation += targetConfig.cpuAllocation.reservation;
         }

         if (targetConfig.memoryAllocation != null
               && targetConfig.memoryAllocation.reservation != null) {
            memoryAllocation += targetConfig.memoryAllocation.reservation;
         }
      }

      // Formatting is skipped for zero, so the result field stays null rather than showing a zero
      // value.
      if (cpuAllocation != 0) {
         cpuAllocationFormatted = FormatUtil
               .getFrequencyFormatted(cpuAllocation, decimal, megaHz, -1L, true);
      }

      if (memoryAllocation != 0) {
         // Memory uses the same two-decimal precision but a different unit argument from CPU.
         memoryAllocationFormatted = FormatUtil.getDataSizeFormatted(memoryAllocation, decimal,
               1048576L, -1L, true);
      }

      return new SystemResourceReservation(cpuAllocationFormatted, memoryAllocationFormatted);
   }

   /**
    * Utility method that filters only system resources that belongs to VMware.
    */
   private List<ResourceConfigSpec> getConfigForKey(String[] keys,
         SystemResourceInfo[] resourceInfo) {
      // Result order follows the keys, and then the resource array within each key.
      List<ResourceConfigSpec> configSpec = new ArrayList<>();
      for (String key : keys) {
         for (SystemResourceInfo info : resourceInfo) {
            // Entries with a null key never match. If two entries share a key, both configs are
            // added.
            if (info.key != null && info.key.equals(key)) {
               configSpec.add(info.config);
            }
         }
      }

      return configSpec;
   }
}
