/*
 * Supplies the CPU, memory and storage meters of a resource provider summary from six used and
 * total figures named by their property annotations. getResourceMeters formats each figure as
 * display text and pairs it with a usage percentage. Subclasses still provide getSummaryItems and
 * may override getStorageUnit to change the unit used for memory and storage formatting.
 */
package com.vmware.vsphere.client.common.model;

import com.vmware.cis.data.model.Property;
import com.vmware.vise.util.FormatUtil;
import com.vmware.vsphere.client.modules.api.util.ModulesApiUtil;

public abstract class ProviderSummaryData extends BaseSummaryData implements ResourceMeterData {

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

   /**
    * Base unit of 1 passed to every storage formatting call; memory and storage both use it, CPU
    * does not.
    */
   protected long getStorageUnit() {
      return 1l;
   }

   @Override
   public ResourceMeterData.ResourceMeter[] getResourceMeters() {
      // Free is the absolute difference of total and used, so it is never negative: a total of
      // 5000 with 5600 used shows 600 as free.
      String freeCpu =
         FormatUtil.getFrequencyFormatted(Math.abs(cpuTotalMhz - cpuUsageMhz), 2,
            1000000L, -1L, true);
      String usedCpu =
         FormatUtil.getFrequencyFormatted(cpuUsageMhz, 2, 1000000L, -1L, true);
      String capacityCpu =
         FormatUtil.getFrequencyFormatted(cpuTotalMhz, 2, 1000000L, -1L, true);

      long storageUnit = getStorageUnit();
      String freeMemory = FormatUtil.getStorageFormatted(Math.abs(memoryTotal - memoryUsage), storageUnit, -1L);
      String usedMemory = FormatUtil.getStorageFormatted(memoryUsage, storageUnit, -1L);
      String capacityMemory = FormatUtil.getStorageFormatted(memoryTotal, storageUnit, -1L);

      String freeStorage = FormatUtil.getStorageFormatted(Math.abs(storageTotal - storageUsage), storageUnit, -1L);
      String usedStorage = FormatUtil.getStorageFormatted(storageUsage, storageUnit, -1L);
      String capacityStorage = FormatUtil.getStorageFormatted(storageTotal, storageUnit, -1L);

      // Meters come back in a fixed order, CPU, memory, storage, each with a label key and the raw
      // used and total values handed over for the percentage.
      return new ResourceMeterData.ResourceMeter[] {
         new ResourceMeterData.ResourceMeter("CpuResourceDataItem.CpuLabel", freeCpu, usedCpu, capacityCpu,
            ModulesApiUtil.getPercentageUsage(cpuUsageMhz, cpuTotalMhz)),
         new ResourceMeterData.ResourceMeter("MemoryResourceDataItem.MemoryLabel", freeMemory, usedMemory,
            capacityMemory, ModulesApiUtil.getPercentageUsage(memoryUsage, memoryTotal)),
         new ResourceMeterData.ResourceMeter("StorageResourceDataItem.StorageLabel", freeStorage, usedStorage,
            capacityStorage, ModulesApiUtil.getPercentageUsage(storageUsage, storageTotal))};
   }
}
