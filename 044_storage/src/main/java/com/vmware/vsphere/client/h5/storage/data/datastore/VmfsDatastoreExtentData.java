/*
 * Turns the VmfsExtentInfo array loaded for a datastore into VmfsDatastoreExtentItem display rows.
 * Each extent gets a name, device and sector format. When partition info exists, it also gets a
 * capacity taken from the layout block range whose partition number matches the extent's, the
 * device's total capacity, and a partition list. Spec partitions are matched to layout ranges by
 * partition number, and logical partitions are also summed into one extra extended entry.
 */
package com.vmware.vsphere.client.h5.storage.data.datastore;

import com.google.common.base.Strings;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vim.host.DiskPartitionInfo;
import com.vmware.vise.util.FormatUtil;
import com.vmware.vsphere.client.h5.storage.data.devices.HostStorageDevicePartitionDetailsItem;
import com.vmware.vsphere.client.h5.storage.data.devices.HostStorageDevicePartitionItem;
import com.vmware.vsphere.client.h5.storage.util.StorageUtil;
import com.vmware.vsphere.client.storage.VmfsExtentInfo;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Contains the data from the datastore extent property from the datastore.
 * Conatiains methods that extract the data into VmfsDatastoreExtentItem, representing a datastore extent
 */
@QueryBinding("Datastore")
public class VmfsDatastoreExtentData {
   private static transient Log _logger = LogFactory.getLog(HostStorageDevicePartitionDetailsItem.class);
   private static final transient String PARTITION_TYPE_EXTENDED = "datastore.partitionType.extended";

   @Property("Datastore/vmfsDatastoreExtents")
   public transient VmfsExtentInfo[] extentInfos;

   /**
    * extentInfos must be non-null; the result holds one item per extent, in the same order.
    */
   public VmfsDatastoreExtentItem[] getDatastoreExtentItems() {
      VmfsDatastoreExtentItem[] extentItems = new VmfsDatastoreExtentItem[extentInfos.length];

      for (int i = 0; i < extentInfos.length; i++) {
         VmfsExtentInfo currentExtentInfo = extentInfos[i];
         extentItems[i] = new VmfsDatastoreExtentItem();

         extentItems[i].isSsd = currentExtentInfo.isSsd;
         extentItems[i].formattedName = getName(currentExtentInfo);
         extentItems[i].deviceName = getDeviceName(currentExtentInfo);
         extentItems[i].sectorFormat = StorageUtil.getSectorFormatByScsiDiskType(extentInfos[i].scsiDiskType);

         // Without partition info, the item keeps capacityInB 0, null formatted capacities and
         // partition format, and its initial empty partitions array.
         if (currentExtentInfo.partitionInfo != null) {
            extentItems[i].capacityInB = getCapacity(currentExtentInfo);
            extentItems[i].formattedCapacity = FormatUtil.getStorageFormatted(extentItems[i].capacityInB,
                  1L,
                  -1);
            extentItems[i].formattedDeviceCapacity = getDeviceCapacity(currentExtentInfo);
            extentItems[i].devicePartitionFormat = currentExtentInfo.partitionInfo.spec.partitionFormat;
            extentItems[i].partitions = getPartitions(currentExtentInfo);
         }
      }

      return extentItems;
   }

   /**
    * Returns an empty array when the spec lists no partitions. A spec partition with no matching
    * layout range is left out, and only the first matching range is used.
    */
   private HostStorageDevicePartitionItem[] getPartitions(VmfsExtentInfo currentExtentInfo) {
      long extendedCapacity = 0;
      List<HostStorageDevicePartitionItem> partitionsList = new ArrayList<HostStorageDevicePartitionItem>();

      if (currentExtentInfo.partitionInfo.spec.partition == null) {
         return new HostStorageDevicePartitionItem[0];
      }

      for (DiskPartitionInfo.Partition partition : currentExtentInfo.partitionInfo.spec.partition) {
         for (DiskPartitionInfo.BlockRange blockRange : currentExtentInfo.partitionInfo.layout.partition) {
            if (blockRange.partition != null && blockRange.partition.equals(partition.partition)) {
               HostStorageDevicePartitionItem item = new HostStorageDevicePartitionItem();
               item.name = blockRange.type;
               item.partitionCapacity = com.vmware.vsphere.client.storage.util.StorageUtil.getSizeOfBlockRange(blockRange);
               item.isLogical = partition.logical;

               // A logical partition is still listed on its own, and its size is also added to the
               // extended total.
               if (item.isLogical) {
                  extendedCapacity += item.partitionCapacity;
               }

               partitionsList.add(item);

               break;
            }
         }
      }

      // The synthetic extended entry holds the summed logical size and goes last; logical
      // partitions of sizes 10 and 20 give an extended entry of 30 after them. Its name is a
      // message key rather than a layout type.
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
    * Gives "device : partition"; a device named disk1 with extent partition 3 yields "disk1 : 3".
    */
   private String getName(VmfsExtentInfo extentInfo) {
      return String.format("%s : %d", getDeviceName(extentInfo), extentInfo.extentPartition.partition);
   }

   private String getDeviceName(VmfsExtentInfo extentInfo) {
      // Falls back to the disk name when no display name is set.
      if (!Strings.isNullOrEmpty(extentInfo.deviceDisplayName)) {
         return extentInfo.deviceDisplayName;
      }
      return extentInfo.extentPartition.diskName;
   }

   private String getDeviceCapacity(VmfsExtentInfo extentInfo) {
      // The layout total is in logical blocks; if lbaToBytes returns null, the device capacity is
      // left null.
      Long capacity = StorageUtil.lbaToBytes(extentInfo.partitionInfo.layout.total);

      return capacity == null ? null : FormatUtil.getStorageFormatted(capacity,
            1L,
            -1);
   }

   private long getCapacity(VmfsExtentInfo extentInfo) {
      long capacity = 0;
      // Capacity stays 0 when no layout block range carries the extent's partition number.
      for (DiskPartitionInfo.BlockRange blockRange : extentInfo.partitionInfo.layout.partition) {
         if (blockRange.partition != null && blockRange.partition.equals(extentInfo.extentPartition.partition)) {
            capacity = com.vmware.vsphere.client.storage.util.StorageUtil.getSizeOfBlockRange(blockRange);
            break;
         }
      }
      return capacity;
   }
}
