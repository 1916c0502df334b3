package com.vmware.vsphere.client.h5.storage.data.datastore;

import com.vmware.vim.binding.vim.host.DiskPartitionInfo;
import com.vmware.vim.binding.vim.host.VmfsDatastoreExpandSpec;
import com.vmware.vim.binding.vim.host.VmfsDatastoreExtendSpec;
import com.vmware.vim.binding.vim.host.VmfsDatastoreOption;
import com.vmware.vise.util.FormatUtil;
import com.vmware.vsphere.client.h5.storage.util.PartitionUtil;
import com.vmware.vsphere.client.h5.storage.util.StorageStringUtil;

/**
 * This class represents a single option item related to VmfsDatastoreOption.
 */
public class VmfsDatastoreOptionItem {
   /** Unique string identifier for this option */
   public String id;

   /** Option title, this will be the VmfsDatastoreOption title */
   public String optionTitle;

   /** Optional description providing additional details about the vmfsDatastoreOption */
   public String optionDetails;

   /** True if we should show warning icon instead of regular icon */
   public boolean showWarningIcon;

   /** Priority param to assist sorting of the options when showing */
   public int priority;

   /**
    * This is the maximum size available to the datastore.
    */
   public long maxDatastoreSize;

   public VmfsDatastoreOption vmfsDatastoreOption;

   /**
    * Factory method used to create new VmfsDatastoreOptionItem for given device and vmfsDatastoreOption
    *
    * @param datastoreOption Datastore option which needs representation
    * @param devicePartitionInfo DiskPartition information needed for datastore creation
    */
   public static VmfsDatastoreOptionItem newInstance(VmfsDatastoreOption datastoreOption, DiskPartitionInfo devicePartitionInfo) {
      // If info is neither single nor multiple extent, the item is returned with null id and title
      // and priority 0.
      VmfsDatastoreOptionItem optionItem = new VmfsDatastoreOptionItem();
      optionItem.vmfsDatastoreOption = datastoreOption;
      if (datastoreOption.info instanceof VmfsDatastoreOption.SingleExtentInfo) {
         // A null, empty or multi-entry partition array takes the multiple-partition path.
         if (datastoreOption.info.layout.partition != null && datastoreOption.info.layout.partition.length == 1) {
            populateSingleExtentSinglePartitionOptionItem(optionItem, datastoreOption, devicePartitionInfo);
         } else {
            populateSingleExtentMultiplePartitionsOptionItem(optionItem, datastoreOption, devicePartitionInfo);
         }

         VmfsDatastoreOption.SingleExtentInfo info = (VmfsDatastoreOption.SingleExtentInfo) datastoreOption.info;
         // Adding the extent's start and end blocks keeps same-titled single-extent options
         // distinct, e.g. "<title>:2048:20971519".
         optionItem.id = optionItem.optionTitle + ":" + info.vmfsExtent.start.block + ":" + info.vmfsExtent.end.block;
      } else if (datastoreOption.info instanceof VmfsDatastoreOption.MultipleExtentInfo) {
         populateMultiExtentOptionItem(optionItem, datastoreOption);
         // Multi-extent options are identified by title alone, so two with equal titles would
         // share an id.
         optionItem.id = optionItem.optionTitle;
      }
      return optionItem;
   }

   /**
    * For option using single extension on device with single partition
    */
   private static void populateSingleExtentSinglePartitionOptionItem(VmfsDatastoreOptionItem optionItem, VmfsDatastoreOption vmfsOption,
         DiskPartitionInfo diskPartitionInfo) {
      if (vmfsOption.spec instanceof VmfsDatastoreExpandSpec) {
         long freeSpaceSizeInBytes = getFreeSpaceSizeWhenExpanding(vmfsOption, diskPartitionInfo);
         String formattedFreeSpaceSize = formatStorage(freeSpaceSizeInBytes);
         optionItem.optionTitle = StorageStringUtil
               .getString("vmfsDatastore.options.useFreeSpaceExpand", formattedFreeSpaceSize);
         // Priorities set here: expand 150, all free space 100, multiple partitions 50, use all
         // partitions 0.
         optionItem.priority = 150;
         optionItem.maxDatastoreSize = freeSpaceSizeInBytes;
      } else {
         // Uses the whole device; the warning is set only when the disk already has content.
         optionItem.optionTitle = StorageStringUtil.getString("vmfsDatastore.options.useAllPartitions");
         optionItem.priority = 0;
         optionItem.maxDatastoreSize = PartitionUtil.getMaxDatastoreSizeForVmfsOption(vmfsOption);
         // If disk is not empty, the calculation is based on formatting so warning message should be shown
         if (!PartitionUtil.isDiskEmpty(diskPartitionInfo)) {
            optionItem.showWarningIcon = true;
            if (PartitionUtil.isChangingPartitionFormat(vmfsOption)) {
               optionItem.optionDetails = StorageStringUtil.getString("vmfsDatastore.options.warningPartitionFormat");
            } else {
               optionItem.optionDetails = StorageStringUtil.getString("vmfsDatastore.options.warningFormat");
            }
         }
      }
   }

   /**
    * For option using single extension on device with multiple partition
    */
   private static void populateSingleExtentMultiplePartitionsOptionItem(VmfsDatastoreOptionItem optionItem, VmfsDatastoreOption vmfsOption,
         DiskPartitionInfo diskPartitionInfo) {
      if (vmfsOption.spec instanceof VmfsDatastoreExpandSpec) {
         long freeSpaceSizeInBytes = getFreeSpaceSizeWhenExpanding(vmfsOption, diskPartitionInfo);
         String formattedFreeSpaceSize = formatStorage(freeSpaceSizeInBytes);
         optionItem.optionTitle = StorageStringUtil.getString("vmfsDatastore.options.useFreeSpaceExpand",
               formattedFreeSpaceSize);
         optionItem.maxDatastoreSize = freeSpaceSizeInBytes;
      } else {
         // Extend and new-datastore titles show the full maximum size, not a difference against an
         // existing extent.
         long freeSpaceSizeInBytes = PartitionUtil.getMaxDatastoreSizeForVmfsOption(vmfsOption);
         optionItem.maxDatastoreSize = freeSpaceSizeInBytes;
         String formattedFreeSpaceSize = formatStorage(freeSpaceSizeInBytes);

         if (vmfsOption.spec instanceof VmfsDatastoreExtendSpec) {
            optionItem.optionTitle = StorageStringUtil.getString("vmfsDatastore.options.useFreeSpaceNewExtent",
                  formattedFreeSpaceSize);
         } else {
            optionItem.optionTitle = StorageStringUtil.getString("vmfsDatastore.options.useFreeSpace",
                  formattedFreeSpaceSize);
         }
      }

      // Applies to expand options too, unlike the single-partition case where expand gets 150.
      optionItem.priority = 50;
   }

   /**
    * For option using all free space
    */
   private static void populateMultiExtentOptionItem(VmfsDatastoreOptionItem optionItem, VmfsDatastoreOption vmfsOption) {
      optionItem.optionTitle = StorageStringUtil.getString("vmfsDatastore.options.useAllFreeSpace");
      optionItem.priority = 100;
      optionItem.optionDetails = StorageStringUtil.getString("vmfsDatastore.options.choseOptionDisjoint");
      optionItem.maxDatastoreSize = PartitionUtil.getMaxDatastoreSizeForVmfsOption(vmfsOption);
   }

   private static String formatStorage(long valueInBytes) {
      String notSetWhenZeroValue = FormatUtil.getStorageFormatted(valueInBytes, 1L, -1L);
      StringBuilder formattedSizeBuilder = new StringBuilder(notSetWhenZeroValue);

      // Collapse the first double space into a single one
      int doubleSpaceIndex = formattedSizeBuilder.indexOf("  ");
      if (doubleSpaceIndex >= 0) {
         formattedSizeBuilder.delete(doubleSpaceIndex, doubleSpaceIndex + 1);
      }

      return formattedSizeBuilder.toString();
   }

   /**
    * Reports only the space added by expanding: a 500 GB maximum with a 200 GB existing extent
    * gives 300 GB.
    */
   private static long getFreeSpaceSizeWhenExpanding(VmfsDatastoreOption vmfsOption, DiskPartitionInfo diskPartitionInfo) {
      DiskPartitionInfo.BlockRange originalBlockRange = PartitionUtil.getExtentOriginalBlockRange(diskPartitionInfo, vmfsOption);
      long freeSpaceSizeInBytes = PartitionUtil.getMaxDatastoreSizeForVmfsOption(vmfsOption);
      // When no original extent range is found, the full maximum size is reported.
      if (originalBlockRange != null) {
         freeSpaceSizeInBytes -= PartitionUtil.getSizeOfBlockRange(originalBlockRange);
      }

      return freeSpaceSizeInBytes;
   }
}
