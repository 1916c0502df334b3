/*
 * Supplies the summary panel of a VM folder: the query binding fills the VM count and the per-VM
 * usage arrays, getSummaryItems exposes the count, and getResourceIcons turns each usage array
 * into one formatted total. Each of the three private helpers sums one array, treating a null
 * array as zero, and hands the total to FormatUtil. The getters reflect whatever the binding has
 * filled in, and unfilled fields give zero totals.
 */
package com.vmware.vsphere.client.folder.model;

import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;
import com.vmware.vise.util.FormatUtil;
import com.vmware.vsphere.client.common.model.BaseSummaryData;
import com.vmware.vsphere.client.common.model.ResourceIconData;

/**
 * Represents the Summary view for a VM Folder.
 */
@QueryBinding("Folder")
public final class VmFolderSummaryData extends BaseSummaryData implements
      ResourceIconData {

   /**
    * Read from its own relationship path, not the one feeding the usage arrays, so it is reported
    * as-is and not derived from their lengths.
    */
   @Property("Folder/allNonPodVMOrPrimaryFTVMForVMFolder/length")
   private int vmCount;

   /**
    * One entry per related VM, summed by getCpuUsedMhz.
    */
   @Relationship("Folder/allNormalVMOrPrimaryFTVMForVMFolder")
   @Property("VirtualMachine/summary/quickStats/overallCpuUsage")
   private int[] cpuUsageMhz;

   /**
    * Boxed Long elements, so individual entries may be null; getStorageUsedB skips those.
    */
   @Relationship("Folder/allNormalVMOrPrimaryFTVMForVMFolder")
   @Property("VirtualMachine/summary/storage/committed")
   private Long[] storageUsageB;

   @Relationship("Folder/allNormalVMOrPrimaryFTVMForVMFolder")
   @Property("VirtualMachine/summary/quickStats/guestMemoryUsage")
   private long[] memoryUsageMb;

   @Override
   public LabelValue[] getSummaryItems() {
      return new LabelValue[] { new LabelValue("summary.vmCount", vmCount) };
   }

   @Override
   public ResourceIcon[] getResourceIcons() {
      // The order CPU, memory, storage fixes the icon order, and each value is a formatted string
      // recomputed on every call.
      return new ResourceIcon[] {
            new ResourceIcon("summary.cpuUsage", getCpuUsedMhz(),
                  "vsphere-icon-cpu-summary"),
            new ResourceIcon("summary.memoryUsage", getMemoryUsageMb(),
                  "vsphere-icon-memory-summary"),
            new ResourceIcon("summary.storageUsage", getStorageUsedB(),
                  "vsphere-icon-storage-summary") };
   }

   /**
    * For example {500, 1200} sums to 1700 before formatting, and a null array yields 0; the
    * running sum is an int like its inputs.
    */
   private String getCpuUsedMhz() {
      int totalCpuUsageMhz = 0;
      if (cpuUsageMhz != null) {
         for (int vmCpuUsedMhz : cpuUsageMhz) {
            totalCpuUsageMhz += vmCpuUsedMhz;
         }
      }
      return FormatUtil.getFrequencyFormatted(totalCpuUsageMhz,
            2, 1000000L, -1,
            true);
   }

   private String getStorageUsedB() {
      long totalStorageUsageB = 0;
      if (storageUsageB != null) {
         for (Long vmStorageUsageB : storageUsageB) {
            // Unboxing a null Long would throw NullPointerException, so null entries are left out
            // of the sum.
            if (vmStorageUsageB != null) {
               totalStorageUsageB += vmStorageUsageB;
            }
         }
      }
      return FormatUtil.getStorageFormatted(totalStorageUsageB,
            1L, -1);
   }

   /**
    * Sums primitive longs, so only the array itself can be null and no per-entry check is needed.
    */
   private String getMemoryUsageMb() {
      long totalMemoryUsageMb = 0;
      if (memoryUsageMb != null) {
         for (long vmMemoryUsage : memoryUsageMb) {
            totalMemoryUsageMb += vmMemoryUsage;
         }
      }
      return FormatUtil.getStorageFormatted(totalMemoryUsageMb,
            1048576L, -1);
   }
}
