package com.vmware.vsphere.client.h5.storage.data.datastore;

import com.vmware.vise.core.model.annotation.Dto;
import com.vmware.vsphere.client.h5.storage.data.devices.HostStorageDevicePartitionItem;

/**
 * Contains information about an underlying host devices that
 * a VMFS datastore is spanning.
 */
@Dto
public class VmfsDatastoreExtentItem {
   /**
    * Device name and extent partition number, for example "disk1 : 3".
    */
   public String formattedName;
   // Size in bytes of the device partition backing the extent.
   public long capacityInB;
   public String formattedCapacity;
   /**
    * Null when the device's total size can't be converted to bytes.
    */
   public String formattedDeviceCapacity;
   public String deviceName;
   // Partition format (MBR Or Gpt)
   public String devicePartitionFormat;
   // List of the partitions in the device.
   public HostStorageDevicePartitionItem[] partitions = new HostStorageDevicePartitionItem[0];

   /**
    * Boxed, so it can be null, and is copied from the extent info as is.
    */
   public Boolean isSsd;
   public String sectorFormat;
}
