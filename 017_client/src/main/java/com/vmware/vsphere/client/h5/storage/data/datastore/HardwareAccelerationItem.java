/*
 * Reports a datastore's hardware acceleration support as one summary across hosts plus a per-host
 * breakdown.
 */
package com.vmware.vsphere.client.h5.storage.data.datastore;

import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class HardwareAccelerationItem {
   public static enum HardwareAccelerationSummary {
      SUPPORTED_ON_ALL_HOSTS, SUPPORTED_ON_SOME_HOSTS, NOT_SUPPORTED_ON_ANY_HOST;
   }

   public HardwareAccelerationSummary summary;

   public HostHardwareAccelerationItem[] hostHardwareAccelerationItems;
}
