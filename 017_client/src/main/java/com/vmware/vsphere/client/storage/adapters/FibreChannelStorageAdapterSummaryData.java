/*
 * Adds node and port world wide names, held as longs, to the adapter summary data.
 */
package com.vmware.vsphere.client.storage.adapters;

public class FibreChannelStorageAdapterSummaryData extends StorageAdapterSummaryData {
   public long nodeWorldWideName;
   public long portWorldWideName;
   /**
    * Defaults to false, so adapters that are not FCoE need not set it.
    */
   public boolean isFcoeAdapter = false;
}
