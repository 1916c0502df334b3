/*
 * Binds host hardware, CPU, memory, network, storage and vFlash properties from a HostSystem query
 * to public fields. Each field is filled from the property path in its annotation. The getters
 * turn the raw numbers into display text: data sizes go through formatDataSize, frequency goes
 * through FormatUtil, and the percentages are computed here and rounded to whole numbers.
 */
package com.vmware.vsphere.client.host.model;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vim.host.CpuSchedulerSystem;
import com.vmware.vim.binding.vim.host.DnsConfig;
import com.vmware.vise.util.FormatUtil;
import com.vmware.vsphere.client.host.MemoryConfigInfo;
import com.vmware.vsphere.client.host.StorageCountInfo;

@QueryBinding("HostSystem")
public class HostHardwareData extends IdentifiableQueryBinding {
   @Property("HostSystem/hardware/systemInfo/vendor")
   public String manufacturer;

   @Property("HostSystem/hardware/systemInfo/model")
   public String model;

   @Property("HostSystem/hardware/cpuInfo/numCpuCores")
   public int numCpuCores;

   @Property("HostSystem/summary/hardware/cpuMhz")
   public int cpuMhzCapacity;

   @Property("HostSystem/summary/quickStats/overallCpuUsage")
   public long cpuMhzUsage;

   @Property("HostSystem/hardware/memorySize")
   public long memorySize;

   @Property("HostSystem/summary/quickStats/overallMemoryUsage")
   public int memoryUsage;

   @Property("HostSystem/summary/hardware/cpuModel")
   public String cpuModel;

   @Property("HostSystem/hardware/cpuInfo/numCpuPackages")
   public int sockets;

   @Property("HostSystem/hardware/cpuInfo/numCpuThreads")
   public int logicalCpu;

   @Property("HostSystem/summary/hardware/numHBAs")
   public int numHBAs;

   @Property("HostSystem/summary/hardware/numNics")
   public int numNics;

   @Property("HostSystem/allNetwork/length")
   public int networkCount;

   @Property("HostSystem/datastore/length")
   public int datastoreCount;

   @Property("HostSystem/storageCountInfo")
   public StorageCountInfo storageCountInfo;

   @Property("HostSystem/dnsConfig")
   public DnsConfig dnsConfig;

   @Property("HostSystem/memoryConfigInfo")
   public MemoryConfigInfo memoryConfig;

   @Property("HostSystem/hyperthreadingInfo")
   public CpuSchedulerSystem.HyperThreadScheduleInfo hyperthreadingInfo;

   @Property("HostSystem/capability/vFlashSupported")
   public boolean isVFlashSupported;

   /**
    * Marked transient, so Java serialization skips this field and the usage field below; the text
    * getters are computed from them.
    */
   @Property("HostSystem/runtime/vFlashResourceRuntimeInfo/capacity")
   public transient long vFlashResourceCapacity;

   @Property("HostSystem/runtime/vFlashResourceRuntimeInfo/usage")
   public transient long vFlashResourceUsage;

   /**
    * @return the vFlashResourceCapacityText
    */
   public String getvFlashResourceCapacityText() {
      return formatDataSize(new Long(this.vFlashResourceCapacity), 1);
   }

   /**
    * @return the vFlashResourceUsageText
    */
   public String getvFlashResourceUsageText() {
      return formatDataSize(new Long(this.vFlashResourceUsage), 1);

   }

   /**
    * @return the vFlashResourceFreeText
    */
   public String getvFlashResourceFreeText() {
      return formatDataSize(new Long(this.vFlashResourceCapacity - this.vFlashResourceUsage), 1);

   }

   /**
    * @return the cpuMhzCapacityText
    */
   public String getCpuMhzCapacityText() {
      // Formats the cpuMhz value as read, without multiplying by numCpuCores as the percentage
      // does.
      return FormatUtil.getFrequencyFormatted(new Integer(this.cpuMhzCapacity),
               2, FormatUtil.MHz, -1, true);
   }

   /**
    * @return the cpuUsagePercent
    */
   public String getCpuUsagePercentage() {
      // The arithmetic is done in float. For example, usage 4000 against 2000 MHz times 4 cores
      // gives 4000*100/8000 = 50, shown as "50". If the capacity or the core count is zero, the
      // division gives Infinity or NaN, and that is what gets formatted.
      float percent = (this.cpuMhzUsage * 100f / ((float) this.cpuMhzCapacity * this.numCpuCores));
      return String.format("%.0f", percent);
   }

   /**
    * @return the memoryUsageText
    */
   public String getMemoryUsageText() {
      // The unit of 1024*1024 reflects that memoryUsage is in MB, while the other sizes are in
      // bytes.
      return formatDataSize(new Long(this.memoryUsage), 1024 * 1024);
   }

   /**
    * @return the memoryUsagePercentage
    */
   public String getMemoryUsagePercentage() {
      // Converts memoryUsage from MB to bytes before dividing by memorySize. For example, 2048 MB
      // against 8589934592 bytes gives 2048*1048576*100/8589934592 = 25. The product is computed
      // in float, so large values lose precision. A memorySize of zero gives Infinity or NaN.
      double percent = (this.memoryUsage * 1024f * 1024f * 100f / this.memorySize);
      return String.format("%.0f", percent);
   }

   /**
    * @return the memorySizeText
    */
   public String getMemorySizeText() {
      return formatDataSize(new Long(this.memorySize), 1);
   }

   private static String formatDataSize(Number size, long unit) {
      // Fixes the remaining formatting arguments so that every size getter formats the same way;
      // unit is the number of bytes in one unit of size.
      return FormatUtil.getDataSizeFormatted(size, 2, unit, -1, true);
   }
}
