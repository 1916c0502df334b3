package com.vmware.vsphere.client.h5.storage.data.adapters;

/**
 * This class contains an array of {@link StorageAdapterData}
 * objects and a flag that indicates if iSCSI is enabled on a host.
 */
public class HostStorageAdaptersData {
   /**
    * Entries may be subclasses such as IscsiStorageAdapterData.
    */
   public StorageAdapterData[] adapters;
   public boolean isIScsiEnabledOnHost;
}
