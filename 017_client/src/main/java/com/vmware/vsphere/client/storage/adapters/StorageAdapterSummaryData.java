/*
 * Base summary fields that the Fibre Channel, iSCSI and serial attached adapter summaries extend.
 */
package com.vmware.vsphere.client.storage.adapters;

public class StorageAdapterSummaryData {
   public String key;
   public String device;
   public String model;
   public String status;
   public StorageAdapterType type;
}
