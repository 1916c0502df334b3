package com.vmware.vsphere.client.rp.model;

import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;
import com.vmware.vise.util.FormatUtil;
import com.vmware.vise.util.i18n.ResourceUtil;
import com.vmware.vsphere.client.common.model.BaseSummaryData;
import com.vmware.vsphere.client.common.model.ResourceMeterData;
import com.vmware.vsphere.client.commonservice.util.Util;
import com.vmware.vsphere.client.modules.api.util.ModulesApiUtil;

/**
 * A data object containing all properties for the Resource Pool summary
 *
 */
@QueryBinding("ResourcePool")
public final class ResourcePoolSummaryData extends BaseSummaryData implements ResourceMeterData {
   /**
    * VMs and templates directly in the Resource Pool.
    */
   @Property("ResourcePool/normalOrTemplateOrPrimaryFTVM/length")
   private int directVmsCount;
   /**
    * VMs and templates in the Resource Pool and all its descendants.
    */
   @Property("ResourcePool/normalOrTemplateOrPrimaryFTDescendantVM/length")
   private int totalVmsCount;
   /**
    * Powered on VMs directly in the Resource Pool.
    */
   @Property("ResourcePool/poweredOnNormalOrPrimaryFTVM/length")
   private int directPoweredOnVmsCount;
   /**
    * Powered on VMs in the descendant resource pools.
    */
   @Property("ResourcePool/poweredOnNormalOrPrimaryFTVM/length")
   @Relationship("ResourcePool/descendantRp")
   private int[] descendantResPoolsPoweredOnVms;
   /**
    * Powered on VMs in the child vApps, at any level of nesting.
    */
   @Property("VirtualApp/poweredOnNormalOrPrimaryFTVM/length")
   @Relationship("ResourcePool/descendantVApp")
   private int[] descendantVAppsPoweredOnVms;
   /**
    * Child resource pools.
    */
   @Property("ResourcePool/rpsLength")
   private int directResourcePoolsCount;
   /**
    * All child resource pools at any level of nesting.
    */
   @Property("ResourcePool/descendantRp/length")
   private int totalResourcePoolsCount;
   /**
    * Child vApps.
    */
   @Property("ResourcePool/vAppLength")
   private int directVAppsCount;
   /**
    * All child vApps at any level of nesting.
    */
   @Property("ResourcePool/descendantVApp/length")
   private int totalVAppsCount;

   @Property("ResourcePool/runtime/cpu/unreservedForVm")
   public long cpuAvailableReservationMHz;
   @Property("ResourcePool/runtime/cpu/reservationUsed")
   public long cpuUsedReservationMHz;
   @Property("ResourcePool/runtime/memory/unreservedForVm")
   public long memAvailableReservationB;
   @Property("ResourcePool/runtime/memory/reservationUsed")
   public long memUsedReservationB;

   @Override
   public LabelValue[] getSummaryItems() {
      // The first item has an empty label and carries the resolved caption as its value. Each
      // following item passes a resource key as label and a preformatted direct and total pair.
      return new LabelValue[] {
         new LabelValue("", ResourceUtil.getString(Util.H5_COMMON_SERVICE_STRINGS,
               "rpSummary.properties.thisPoolAndDescendantsLabel", ResourcePoolSummaryData.class.getClassLoader())),
         new LabelValue("rpSummary.properties.vmsAndTemplatesLabel",
               propValueFormat(this.directVmsCount, this.totalVmsCount)),
         new LabelValue("rpSummary.properties.poweredOnVmsLabel",
               propValueFormat(this.directPoweredOnVmsCount, getTotalDescendantPoweredOnVmsCount())),
         new LabelValue("rpSummary.properties.childResPoolsLabel",
               propValueFormat(this.directResourcePoolsCount, this.totalResourcePoolsCount)),
         new LabelValue("rpSummary.properties.childVAppsLabel",
               propValueFormat(this.directVAppsCount, this.totalVAppsCount))
      };
   }

   @Override
   public ResourceMeter[] getResourceMeters() {
      // Free, used and capacity are formatted with identical arguments, so the three CPU strings
      // come out in the same form.
      String cpuFree = FormatUtil.getFrequencyFormatted(cpuAvailableReservationMHz,
         2, 1000000L, -1L, true);
      String cpuUsed = FormatUtil.getFrequencyFormatted(cpuUsedReservationMHz, 2,
         1000000L, -1L, true);
      // Capacity is not fetched. It is the sum of unreserved and used reservation. For example,
      // 3000 MHz unreserved plus 1000 MHz used gives 4000 MHz, and the usage percentage is taken
      // from 1000 of 4000.
      long cpuCapacityMhz = cpuAvailableReservationMHz + cpuUsedReservationMHz;
      String cpuCapacity = FormatUtil.getFrequencyFormatted(cpuCapacityMhz, 2,
         1000000L, -1L, true);

      String memFree = FormatUtil.getStorageFormatted(memAvailableReservationB,
         1L, -1L);
      String memUsed = FormatUtil.getStorageFormatted(memUsedReservationB,
         1L, -1L);
      // Memory capacity is derived the same way, in bytes. For example, 6 GiB unreserved plus 2
      // GiB used gives 8 GiB, and the percentage uses 2 GiB of that 8 GiB.
      long memCapacityBytes = memAvailableReservationB + memUsedReservationB;
      String memCapacity = FormatUtil.getStorageFormatted(memCapacityBytes,
         1L, -1L);

      return new ResourceMeter[] {
         new ResourceMeter("CpuResourceDataItem.CpuLabel", cpuFree, cpuUsed, cpuCapacity,
            ModulesApiUtil.getPercentageUsage(cpuUsedReservationMHz, cpuCapacityMhz)),
         new ResourceMeter("MemoryResourceDataItem.MemoryLabel", memFree, memUsed, memCapacity,
            ModulesApiUtil.getPercentageUsage(memUsedReservationB, memCapacityBytes))
      };
   }

   /**
    * A convenience helper method for calculating the powered on vms in the resource pool and all its descendants
    * @return sum of all descendant powered on VMs counts
    */
   public int getTotalDescendantPoweredOnVmsCount() {
      // The total starts from this pool's own powered-on VMs and adds one entry per descendant
      // resource pool and per descendant vApp. For example, 2 direct VMs, pools [1, 3] and vApps
      // [4] give 10. A null array adds nothing, so without descendant data the total equals the
      // direct count.
      int totalPoweredOnVmsCount = this.directPoweredOnVmsCount;

      // Add VMs in descendant resource pools
      if (descendantResPoolsPoweredOnVms != null) {
         for (int poweredOnVmsInChildRP : descendantResPoolsPoweredOnVms) {
            totalPoweredOnVmsCount += poweredOnVmsInChildRP;
         }
      }
      // Add VMs in child vApps at any level of nesting
      if (descendantVAppsPoweredOnVms != null) {
         for (int poweredOnVmsInChildVApp : descendantVAppsPoweredOnVms) {
            totalPoweredOnVmsCount += poweredOnVmsInChildVApp;
         }
      }
      return totalPoweredOnVmsCount;
   }

   /**
    * This pool's count is passed first and the total second. The order must match the placeholders
    * of the format string, so 2 and 7 fill the slots with "2" and "7".
    */
   private static String propValueFormat(final int thisPool, final int total) {
      return ResourceUtil.getString(Util.H5_COMMON_SERVICE_STRINGS,
            "rpSummary.properties.thisPoolAndDescendantsValuesFormat",
            new String[] {String.valueOf(thisPool), String.valueOf(total)},
            ResourcePoolSummaryData.class.getClassLoader());
   }

}
