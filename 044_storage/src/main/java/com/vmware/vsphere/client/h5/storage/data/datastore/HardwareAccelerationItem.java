/*
 * Result that pairs per-host hardware acceleration support with a summary of whether all, some or
 * no hosts support it.
 */
package com.vmware.vsphere.client.h5.storage.data.datastore;

public class HardwareAccelerationItem {
   public enum HardwareAccelerationSummary {
      SUPPORTED_ON_ALL_HOSTS,
      SUPPORTED_ON_SOME_HOSTS,
      NOT_SUPPORTED_ON_ANY_HOST;
   }

   public HostHardwareAccelerationItem[] hostHardwareAccelerationItems;
   public HardwareAccelerationSummary summary;
}
