/*
 * Describes a storage device's partition format and the partitions on it, for display.
 */
package com.vmware.vsphere.client.h5.storage.data.devices;

import com.vmware.vise.core.model.annotation.Dto;

import java.util.Collections;
import java.util.List;

@Dto
public class HostStorageDevicePartitionDetailsItem {

   public String partitionFormat;

   /**
    * Defaults to an immutable empty list, so it is never null; replace the list instead of adding
    * to it.
    */
   public List<HostStorageDevicePartitionItem> partitions =
         Collections.emptyList();
}
