/*
 * Converts a host's disk partition info into a details item for display. It copies the partition
 * format, then for each partition in the spec it finds the layout block range with the same
 * partition number. Each match becomes an item named by the range's type, sized by PartitionUtil
 * and carrying the logical flag. A partition with no matching range is logged and left out, so the
 * list can be shorter than the spec.
 */
package com.vmware.vsphere.client.h5.storage.data.datastore.factory;

import com.vmware.vim.binding.vim.host.DiskPartitionInfo;
import com.vmware.vsphere.client.h5.storage.data.devices.HostStorageDevicePartitionDetailsItem;
import com.vmware.vsphere.client.h5.storage.data.devices.HostStorageDevicePartitionItem;
import com.vmware.vsphere.client.h5.storage.util.internal.PartitionUtil;

import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HostStorageDevicePartitionDetailsItemFactory {
   private static Log _logger = LogFactory.getLog(HostStorageDevicePartitionDetailsItem.class);

   /**
    * Creates a new instance of {@link HostStorageDevicePartitionDetailsItem}
    * using {@link DiskPartitionInfo} fetched from host
    */
   public static HostStorageDevicePartitionDetailsItem newInstance(DiskPartitionInfo partitionInfo) {
      HostStorageDevicePartitionDetailsItem formattedResult = new HostStorageDevicePartitionDetailsItem();

      // When the spec or its partition array is null, the returned item keeps its default fields,
      // so callers still get an object rather than null.
      if (partitionInfo.spec != null && partitionInfo.spec.partition != null) {
         formattedResult.partitionFormat = partitionInfo.spec.partitionFormat;
         // Sized to the spec's partition count, which is an upper bound because unmatched
         // partitions are never added.
         formattedResult.partitions = new ArrayList<>(partitionInfo.spec.partition.length);

         for (DiskPartitionInfo.Partition srcPartition : partitionInfo.spec.partition) {
            DiskPartitionInfo.BlockRange partitionBlockRange = null;
            for (DiskPartitionInfo.BlockRange blockRange : partitionInfo.layout.partition) {
               // A range whose partition number is null is skipped before the comparison, and the
               // first matching range wins.
               if (blockRange.partition != null && srcPartition.partition == blockRange.partition) {
                  partitionBlockRange = blockRange;
                  break;
               }
            }

            // This should never happen but we want to log it just in case
            if (partitionBlockRange == null) {
               _logger.warn(String.format("Could not find BlockRange %s for partition %d",
                     partitionBlockRange, srcPartition.partition));
            } else {
               HostStorageDevicePartitionItem partitionItem = new HostStorageDevicePartitionItem();
               partitionItem.name = partitionBlockRange.type;
               partitionItem.partitionCapacity = PartitionUtil.getSizeOfBlockRange(partitionBlockRange);
               partitionItem.isLogical = srcPartition.logical;

               formattedResult.partitions.add(partitionItem);
            }
         }
      }

      return formattedResult;
   }
}
