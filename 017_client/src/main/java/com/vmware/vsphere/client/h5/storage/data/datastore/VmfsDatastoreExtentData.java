/*
 * Builds one display item per VMFS extent of a datastore from the extent infos bound through the
 * data query. getDatastoreExtentItems walks extentInfos in order. For each extent it always fills
 * the name, device name, SSD flag and sector format. Capacity, device capacity, partition format
 * and the partition list are added only when partition info is present. The capacity and partition
 * lookups find a partition's size by matching its number against the block ranges in the partition
 * layout.
 */
package com.vmware.vsphere.client.h5.storage.data.datastore;

import com.google.common.base.Strings;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vim.host.DiskPartitionInfo;
import com.vmware.vise.util.FormatUtil;
import com.vmware.vsphere.client.h5.storage.data.devices.HostStorageDevicePartitionItem;
import com.vmware.vsphere.client.h5.storage.util.H5StorageUtil;
import com.vmware.vsphere.client.storage.VmfsExtentInfo;
import com.vmware.vsphere.client.storage.util.StorageUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * QueryBinding class that is used to retrieve the VmfsExtentInfos for a datastore.
 */
@QueryBinding("Datastore")
public class VmfsDatastoreExtentData {
   private static transient Log _logger =
      LogFactory.getLog(VmfsDatastoreExtentData.class);

   /**
    * Resource key used as the name of the extra row that getPartitions appends to show the total
    * of the logical partitions.
    */
   private final static transient String PARTITION_TYPE_EXTENDED =
      "datastore.partitionType.extended";

   /**
    * Filled by the data query from the Datastore property. getDatastoreExtentItems reads its
    * length without a null check, so it must be set before that call.
    */
   @Property("Datastore/vmfsDatastoreExtents")
   public transient VmfsExtentInfo[] extentInfos;

   /**
    * Result index i always describes extentInfos[i], so the order is kept and an empty extent
    * array gives an empty result.
    */
   public VmfsDatastoreExtentItem[] getDatastoreExtentItems() {
      VmfsDatastoreExtentItem[] extentItems =
         new VmfsDatastoreExtentItem[extentInfos.length];
   
      for (int i=0; i < extentInfos.length; i++) {
         VmfsExtentInfo currentExtentInfo = extentInfos[i];
         extentItems[i] = new VmfsDatastoreExtentItem();
         extentItems[i].isSsd = currentExtentInfo.isSsd;
         extentItems[i].formattedName = getName(currentExtentInfo);
         extentItems[i].deviceName = getDeviceName(currentExtentInfo);
         extentItems[i].sectorFormat = H5StorageUtil.getSectorFormatByScsiDiskType(extentInfos[i].scsiDiskType);

         // Without partition info, capacityInB stays 0 and partitions keeps its default empty
         // array. Every helper below dereferences partitionInfo, which is why they are called only
         // inside this branch.
         if (currentExtentInfo.partitionInfo != null) {
            extentItems[i].capacityInB = getCapacity(currentExtentInfo);
            extentItems[i].formattedCapacity =
               FormatUtil.getStorageFormatted(extentItems[i].capacityInB, 1L, -1L);
            extentItems[i].formattedDeviceCapacity = getDeviceCapacity(currentExtentInfo);
            extentItems[i].devicePartitionFormat = currentExtentInfo.partitionInfo.spec.partitionFormat;
            extentItems[i].partitions = getPartitions(currentExtentInfo);
         }
      }
      
      return extentItems;
   }

   /**
    * Rows follow the order of spec.partition. Each row is matched to the first layout block range
    * with the same partition number, and spec entries with no matching range produce no row.
    */
   private HostStorageDevicePartitionItem[] getPartitions(VmfsExtentInfo currentExtentInfo) {
      long extendedCapacity = 0;
      List<HostStorageDevicePartitionItem> partitionsList = new ArrayList<HostStorageDevicePartitionItem>();

      // If partition.spec.partition is null we cannot find the extended partitions.
      // partition.spec.partition will be null if a device is not partitioned.
      if (currentExtentInfo.partitionInfo.spec.partition == null) {
         return new HostStorageDevicePartitionItem[0];
      }

      for (DiskPartitionInfo.Partition partition : currentExtentInfo.partitionInfo.spec.partition) {
         // The break below stops at the first matching block range, so a partition number repeated
         // in the layout still yields only one row.
         for (DiskPartitionInfo.BlockRange blockRange : currentExtentInfo.partitionInfo.layout.partition) {
            if (blockRange.partition != null && blockRange.partition.equals(partition.partition)) {
               HostStorageDevicePartitionItem item = new HostStorageDevicePartitionItem();
               item.name = blockRange.type;
               item.partitionCapacity = StorageUtil.getSizeOfBlockRange(blockRange);
               item.isLogical = partition.logical;

               // Sizes of logical partitions are summed for the extra row. For example, logical
               // partitions of 2 GB and 3 GB add a final 5 GB row named by
               // PARTITION_TYPE_EXTENDED; with no logical partitions no such row is added.
               if (item.isLogical) {
                  extendedCapacity += item.partitionCapacity;
               }

               partitionsList.add(item);
               break;
            }
         }
      }

      // Add one more partition which will show the total size of the extended partition,
      // as there can have multiple logical partitions inside the extended.
      if (extendedCapacity > 0) {
         HostStorageDevicePartitionItem item = new HostStorageDevicePartitionItem();
         item.name = PARTITION_TYPE_EXTENDED;
         item.partitionCapacity = extendedCapacity;
         item.isLogical = false;
         partitionsList.add(item);
      }

      return partitionsList.toArray(new HostStorageDevicePartitionItem[partitionsList.size()]);
   }

   /**
    * Joins the device name and the extent's partition number; for example, device "disk1" with
    * partition 3 gives "disk1 : 3".
    */
   private String getName(VmfsExtentInfo extentInfo) {
      return String.format("%s : %d", getDeviceName(extentInfo), extentInfo.extentPartition.partition);
   }

   /**
    * Uses the display name when it is neither null nor empty, and otherwise falls back to the disk
    * name of the extent partition.
    */
   private String getDeviceName(VmfsExtentInfo extentInfo) {
      if (!Strings.isNullOrEmpty(extentInfo.deviceDisplayName)) {
         return extentInfo.deviceDisplayName;
      }

      return extentInfo.extentPartition.diskName;
   }

   /**
    * Converts the layout's total to bytes before formatting. When the conversion returns null, the
    * method returns null rather than a formatted string.
    */
   private String getDeviceCapacity(VmfsExtentInfo extentInfo) {
      Long capacity = H5StorageUtil.lbaToBytes(extentInfo.partitionInfo.layout.total);

      return capacity == null ? null : FormatUtil.getStorageFormatted(capacity, 1L, -1L);
   }

   /**
    * Returns the size of the first layout block range whose partition number equals the extent's
    * partition. If none match it returns 0, so a missing layout entry shows as zero capacity.
    */
   private long getCapacity(VmfsExtentInfo extentInfo) {
      long unknownCapacity = 0L;
      for (DiskPartitionInfo.BlockRange blockRange : extentInfo.partitionInfo.layout.partition) {
         if (blockRange.partition != null && blockRange.partition.equals(extentInfo.extentPartition.partition)) {
            return StorageUtil.getSizeOfBlockRange(blockRange);
         }
      }

      return unknownCapacity;
   }
}
