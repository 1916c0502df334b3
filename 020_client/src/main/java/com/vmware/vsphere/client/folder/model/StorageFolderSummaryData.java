package com.vmware.vsphere.client.folder.model;

import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;
import com.vmware.vise.util.FormatUtil;
import com.vmware.vsphere.client.common.model.BaseSummaryData;
import com.vmware.vsphere.client.common.model.ResourceMeterData;
import com.vmware.vsphere.client.modules.api.util.ModulesApiUtil;

/**
 * Model for the data required by the Folder Summary View.
 */
@QueryBinding("Folder")
public final class StorageFolderSummaryData extends BaseSummaryData implements ResourceMeterData {

   @Property("Folder/allDs/length")
   private int datastoreCount;

   @Property("Folder/allSpod/length")
   private int dsClusterCount;

   /**
    * Contains the capacity of all datastores inside the current folder, where
    * each array entry corresponds to exactly one datastore
    */
   @Relationship("Folder/allDs")
   @Property("Datastore/summary/capacity")
   private long[] storageCapacities;

   /**
    * Contains the free space of all datastores inside the current folder, where
    * each array entry corresponds to exactly one datastore
    */
   @Relationship("Folder/allDs")
   @Property("Datastore/info/freeSpace")
   private long[] storageFreeSpaces;

   /**
    * Capacity and free space are summed over all datastores in the folder. The two arrays are
    * summed independently of each other.
    */
   @Override
   public ResourceMeter[] getResourceMeters() {

      long totalStorageCapacities = 0;
      long totalFreeSpace = 0;
      long totalUsedStorage = 0;

      // A null array adds nothing, so its total stays zero.
      if (storageCapacities != null) {
         for (long storageCapacity : storageCapacities) {
            totalStorageCapacities += storageCapacity;
         }
      }
      if (storageFreeSpaces != null) {
         for (long storageFreeSpace : storageFreeSpaces) {
            totalFreeSpace += storageFreeSpace;
         }
      }
      // Example: capacities 100 and 50 with free space 30 and 20 give used 150 - 50 = 100.
      totalUsedStorage = totalStorageCapacities - totalFreeSpace;

      // The used string is formatted from the absolute value, while the percentage below receives
      // the signed difference.
      String usedStorage = FormatUtil.getStorageFormatted(
            Math.abs(totalUsedStorage), 1L, -1L);
      String freeStorage = FormatUtil.getStorageFormatted(
            totalFreeSpace, 1L, -1L);
      String capacityStorage = FormatUtil.getStorageFormatted(
            totalStorageCapacities, 1L, -1L);

      // One meter carries the free, used and capacity strings plus the percentage of capacity
      // used.
      return new ResourceMeter[] {
            new ResourceMeter("StorageResourceDataItem.StorageLabel",
            freeStorage, usedStorage, capacityStorage,
            ModulesApiUtil.getPercentageUsage(totalUsedStorage, totalStorageCapacities)),
      };
   }

   @Override
   public LabelValue[] getSummaryItems() {

      LabelValue[] result = {
            new LabelValue("summary.datastoreCount", datastoreCount),
            new LabelValue("summary.dsClusterCount", dsClusterCount) };

      return result;
   }
}
