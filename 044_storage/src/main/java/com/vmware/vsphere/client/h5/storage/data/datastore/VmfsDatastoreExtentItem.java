/*
 * Holds one VMFS datastore extent's name, device, sector and partition format, sizes and SSD flag
 * for display.
 */
package com.vmware.vsphere.client.h5.storage.data.datastore;

import com.vmware.vsphere.client.h5.storage.data.devices.HostStorageDevicePartitionItem;

/**
 * Class representing a datastore extent
 */
public class VmfsDatastoreExtentItem {
   public String formattedName;
   public long capacityInB;
   public String formattedCapacity;
   public String formattedDeviceCapacity;
   public String deviceName;
   public String sectorFormat;
   public String devicePartitionFormat;
   /**
    * Starts empty, so an extent without partition info still yields a non-null array.
    */
   public HostStorageDevicePartitionItem[] partitions = new HostStorageDevicePartitionItem[0];
   public Boolean isSsd;
}
