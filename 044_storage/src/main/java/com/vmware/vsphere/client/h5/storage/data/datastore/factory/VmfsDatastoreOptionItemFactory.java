/*
 * Turns one host VMFS datastore option into a display item with a title, optional details and
 * warning icon, a sort priority, a maximum datastore size and an id. newInstance picks a branch
 * from the info type. Single-extent options split on whether the layout has exactly one partition,
 * and multi-extent options get a fixed title. Inside the single-extent branches, the spec type
 * separates expand from add or extend, and expand sizes subtract the extent already in use. Titles
 * come from StorageStringUtil keys, with sizes formatted by formatStorage.
 */
package com.vmware.vsphere.client.h5.storage.data.datastore.factory;

import com.vmware.vim.binding.vim.host.DiskPartitionInfo;
import com.vmware.vim.binding.vim.host.VmfsDatastoreExpandSpec;
import com.vmware.vim.binding.vim.host.VmfsDatastoreExtendSpec;
import com.vmware.vim.binding.vim.host.VmfsDatastoreOption;
import com.vmware.vise.util.FormatUtil;
import com.vmware.vsphere.client.h5.storage.data.datastore.VmfsDatastoreOptionItem;
import com.vmware.vsphere.client.h5.storage.util.internal.PartitionUtil;
import com.vmware.vsphere.client.h5.storage.util.internal.StorageStringUtil;

public class VmfsDatastoreOptionItemFactory {

    public static VmfsDatastoreOptionItem newInstance(VmfsDatastoreOption vmfsDatastoreOption,
                                                      DiskPartitionInfo diskPartitionInfo) {
        VmfsDatastoreOptionItem item = new VmfsDatastoreOptionItem();
        item.vmfsDatastoreOption = vmfsDatastoreOption;

        // An info that is neither single-extent nor multi-extent leaves the item with only the
        // option set, and no title, id or size.
        if (vmfsDatastoreOption.info instanceof VmfsDatastoreOption.SingleExtentInfo) {

            // A null partition array or any count other than one, including zero, goes to the
            // multiple-partitions branch.
            if (vmfsDatastoreOption.info.layout.partition != null
                && vmfsDatastoreOption.info.layout.partition.length == 1) {
                populateSingleExtentSinglePartitionOptionItem(item, vmfsDatastoreOption, diskPartitionInfo);
            } else {
                populateSingleExtentMultiplePartitionsOptionItem(item, vmfsDatastoreOption,
                    diskPartitionInfo);
            }

            VmfsDatastoreOption.SingleExtentInfo singleExInfo =
                (VmfsDatastoreOption.SingleExtentInfo)vmfsDatastoreOption.info;

            // Compose identifier consisting of option title & block range
            item.id = item.optionTitle + ":" + singleExInfo.vmfsExtent.start.block + ":" + singleExInfo.vmfsExtent.end.block;
         } else if (vmfsDatastoreOption.info instanceof VmfsDatastoreOption.MultipleExtentInfo) {

            populateMultiExtentOptionItem(item, vmfsDatastoreOption);
            // Multi-extent options carry no single block range, so the title alone serves as the
            // id.
            item.id = item.optionTitle;
         }
         return item;
      }

   /**
    * Expand options get priority 150 and a size covering only the free space. Other options use
    * the whole disk at priority 0 and show a warning when the disk already holds partitions. The
    * warning text depends on whether the partition format would change.
    */
   private static void populateSingleExtentSinglePartitionOptionItem(VmfsDatastoreOptionItem item,
                                                                     VmfsDatastoreOption vmfsOption,
                                                                     DiskPartitionInfo diskPartitionInfo) {
      if (vmfsOption.spec instanceof VmfsDatastoreExpandSpec) {
         long freeSpeceBytes = getFreeSpaceSizeWhenExpanding(vmfsOption, diskPartitionInfo);
         String formattedFreeSpace = formatStorage(freeSpeceBytes);
         item.optionTitle = StorageStringUtil.getString("vmfsDatastore.options.useFreeSpaceExpand",
                                                        formattedFreeSpace);
         item.priority = 150;
         item.maxDatastoreSize = freeSpeceBytes; // Used in Expand Datastore wizard

      } else {
         item.optionTitle = StorageStringUtil.getString("vmfsDatastore.options.useAllPartitions");
         item.priority = 0;
         item.maxDatastoreSize = PartitionUtil.getMaxDatastoreSizeForVmfsOption(vmfsOption); // Used in Add Storage wizard
         if (!PartitionUtil.isDiskEmpty(diskPartitionInfo)) {
            item.showWarningIcon = true;

            if (PartitionUtil.isChangingPartitionFormat(vmfsOption)) {
               item.optionDetails = StorageStringUtil.getString("vmfsDatastore.options.warningPartitionFormat");
            } else {
               item.optionDetails = StorageStringUtil.getString("vmfsDatastore.options.warningFormat");
            }
         }
      }
   }

   /**
    * Every branch ends at priority 50, which ranks below single-partition expand (150) and
    * multi-extent (100) but above use-all-partitions (0). The title key follows the spec: expand,
    * extend for a new extent, or plain free space otherwise.
    */
   private static void populateSingleExtentMultiplePartitionsOptionItem(VmfsDatastoreOptionItem item,
                                                                        VmfsDatastoreOption vmfsOption,
                                                                        DiskPartitionInfo diskPartitionInfo) {

      // We are in the Expand Datastore workflow
      if (vmfsOption.spec instanceof VmfsDatastoreExpandSpec) {
         long freeSpaceInBytes = getFreeSpaceSizeWhenExpanding(vmfsOption, diskPartitionInfo);
         String formattedFreeSpace = formatStorage(freeSpaceInBytes);

         item.optionTitle = StorageStringUtil.getString("vmfsDatastore.options.useFreeSpaceExpand",
                                                        formattedFreeSpace);
         item.maxDatastoreSize = freeSpaceInBytes; // Used in Expand Datastore wizard
         // We are in the Add Extent workflow
      } else {

         long freeSpaceSizeInBytes = PartitionUtil.getMaxDatastoreSizeForVmfsOption(vmfsOption);
         item.maxDatastoreSize = freeSpaceSizeInBytes; // Used in Add Storage wizard

         String formattedFreeSpaceSize = formatStorage(freeSpaceSizeInBytes);
         if (vmfsOption.spec instanceof VmfsDatastoreExtendSpec) {
            item.optionTitle = StorageStringUtil.getString("vmfsDatastore.options.useFreeSpaceNewExtent",
                                                           formattedFreeSpaceSize);
         } else {
            item.optionTitle = StorageStringUtil.getString("vmfsDatastore.options.useFreeSpace",
                                                           formattedFreeSpaceSize);
         }
      }

      item.priority = 50;
   }

   private static void populateMultiExtentOptionItem(VmfsDatastoreOptionItem optionItem, VmfsDatastoreOption vmfsOption){
      optionItem.optionTitle = StorageStringUtil.getString("vmfsDatastore.options.useAllFreeSpace");
      optionItem.priority = 100;
      // The details text is always set for multi-extent options, and priority 100 places them
      // second after single-partition expand options.
      optionItem.optionDetails = StorageStringUtil.getString("vmfsDatastore.options.choseOptionDisjoint");
      optionItem.maxDatastoreSize = PartitionUtil.getMaxDatastoreSizeForVmfsOption(vmfsOption); // Used in Add Storage wizard and Expand Datastore wizard
   }

   /**
    * Formats a value in bytes to a human readable string.
    */
   private static String formatStorage(long freeSpaceInBytes) {
      StringBuilder formattedSizeStringBuilder = new StringBuilder(FormatUtil.getStorageFormatted(
            freeSpaceInBytes, 1L, -1L));
      // FormatUtil may return the string with a two spaces delimiter; collapse it to a single space
      int doubleSpaceIndex = formattedSizeStringBuilder.indexOf("  ");
      if (doubleSpaceIndex >= 0) {
         // Deleting one character at the found index removes the first of the two spaces. Only the
         // first double space is collapsed, so "1.5  TB" would become "1.5 TB".
         formattedSizeStringBuilder.
            delete(doubleSpaceIndex, doubleSpaceIndex + 1);
      }
      return formattedSizeStringBuilder.toString();
   }

   private static long getFreeSpaceSizeWhenExpanding(VmfsDatastoreOption vmfsOption,
      DiskPartitionInfo diskPartitionInfo) {
      // We are in the Expand Datastore workflow
      // In this workflow we want to show the capacity available on this
      // disk not including the expanded extent. The capacity of the free space
      // is computed as capacity of all partitions done so far minus the capacity
      // that corresponds to the expanded extent.
      DiskPartitionInfo.BlockRange originalBlockRange =
         PartitionUtil.getExtentOriginalBlockRange(diskPartitionInfo, vmfsOption);
      long freeSpaceSizeInBytes = PartitionUtil.getMaxDatastoreSizeForVmfsOption(vmfsOption);
      // For example, an option maximum of 500 GB with an original extent of 200 GB gives 300 GB.
      // When no original range is found, the full maximum is returned unchanged.
      if (originalBlockRange != null) {
         freeSpaceSizeInBytes =
            freeSpaceSizeInBytes - PartitionUtil.getSizeOfBlockRange(originalBlockRange);
      }
      return freeSpaceSizeInBytes;
   }
}
