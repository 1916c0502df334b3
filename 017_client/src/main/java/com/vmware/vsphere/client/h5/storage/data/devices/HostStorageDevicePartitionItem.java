/*
 * Holds one partition's name, capacity and whether it is logical.
 */
package com.vmware.vsphere.client.h5.storage.data.devices;

import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class HostStorageDevicePartitionItem {

   public String name;

   public long partitionCapacity;

   public boolean isLogical;
}
