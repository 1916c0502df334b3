/*
 * Builds the CPU, memory and storage resource meters of a summary view from six used/total
 * capacity values that the query layer fills through the @Property bindings. getResourceMeters
 * formats the free, used and total amount of each resource as display strings. It pairs each set
 * with a usage percentage from Util.getPercentageUsage. Subclasses can override getStorageUnit to
 * change the unit in which memory and storage numbers are read.
 */
package com.vmware.vsphere.client.common.model;

import com.vmware.cis.data.model.Property;
import com.vmware.vise.util.FormatUtil;
import com.vmware.vsphere.client.commonservice.util.Util;

public abstract class ProviderSummaryData extends BaseSummaryData implements
   ResourceMeterData {

   /**
    * Used and total CPU are in MHz, matching the FormatUtil.MHz unit passed when formatting.
    */
   @Property("ProviderSummaryData/usedCpuCapacity")
   private long cpuUsageMhz;
   @Property("ProviderSummaryData/totalCpuCapacity")
   private long cpuTotalMhz;
   @Property("ProviderSummaryData/usedMemoryCapacity")
   private long memoryUsage;
   @Property("ProviderSummaryData/totalMemoryCapacity")
   private long memoryTotal;
   @Property("ProviderSummaryData/usedStorageCapacity")
   private long storageUsage;
   @Property("ProviderSummaryData/totalStorageCapacity")
   private long storageTotal;

   /*
    * Method that allows correct format for capacity and used values of the
    * storage.
    *
    * @return the converted value that should be used for formatting.
    */
   protected long getStorageUnit() {
      return 1l;
   }

   /**
    * Free capacity is the absolute difference of total and used, so an over-commit such as 1000
    * MHz used of 800 MHz total shows 200 MHz free rather than a negative value.
    */
   @Override
   public ResourceMeterData.ResourceMeter[] getResourceMeters() {
      // CPU
      String cpuFreeCapacityFormatted = FormatUtil.getFrequencyFormatted(
         Math.abs(cpuTotalMhz - cpuUsageMhz),
         2, FormatUtil.MHz, -1, true);
      String cpuUsageFormatted = FormatUtil.getFrequencyFormatted(cpuUsageMhz,
         2, FormatUtil.MHz, -1, true);
      String cpuTotalFormatted = FormatUtil.getFrequencyFormatted(cpuTotalMhz,
         2, FormatUtil.MHz, -1, true);

      // Memory
      long storageUnit = getStorageUnit();
      // The single unit from getStorageUnit is applied to memory and storage alike, so overriding
      // it rescales both meters together.
      String memFreeCapacityFormatted =
         FormatUtil.getStorageFormatted(Math.abs(memoryTotal - memoryUsage),
         storageUnit, -1);
      String memUsageFormatted =
         FormatUtil.getStorageFormatted(memoryUsage, storageUnit, -1);
      String memTotalFormatted =
         FormatUtil.getStorageFormatted(memoryTotal, storageUnit, -1);

      // Storage
      String storageFreeCapacityFormatted =
         FormatUtil.getStorageFormatted(Math.abs(storageTotal - storageUsage),
         storageUnit, -1);
      String storageUsageFormatted =
         FormatUtil.getStorageFormatted(storageUsage, storageUnit, -1);
      String storageTotalFormatted =
         FormatUtil.getStorageFormatted(storageTotal, storageUnit, -1);

      // Meters come back in the fixed order CPU, memory, storage, each labelled by a resource key
      // rather than display text.
      return new ResourceMeterData.ResourceMeter[]{

         new ResourceMeterData.ResourceMeter("CpuResourceDataItem.CpuLabel",
            cpuFreeCapacityFormatted, cpuUsageFormatted, cpuTotalFormatted,
            Util.getPercentageUsage(cpuUsageMhz, cpuTotalMhz)),

         new ResourceMeterData.ResourceMeter(
            "MemoryResourceDataItem.MemoryLabel",
            memFreeCapacityFormatted, memUsageFormatted, memTotalFormatted,
            Util.getPercentageUsage(memoryUsage, memoryTotal)),

         new ResourceMeterData.ResourceMeter(
            "StorageResourceDataItem.StorageLabel",
            storageFreeCapacityFormatted, storageUsageFormatted,
            storageTotalFormatted, Util.getPercentageUsage(storageUsage,
            storageTotal))};
   }
}
