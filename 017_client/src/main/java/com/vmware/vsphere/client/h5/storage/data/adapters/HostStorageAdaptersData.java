/*
 * Transfer object pairing a host's iSCSI-enabled flag with its list of storage adapter records.
 */
package com.vmware.vsphere.client.h5.storage.data.adapters;

import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class HostStorageAdaptersData {
   public boolean isIScsiEnabledOnHost;
   public StorageAdapterData[] adapters;
}
