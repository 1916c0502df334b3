/*
 * Adds a node world wide name to the summary, kept as a string rather than a long.
 */
package com.vmware.vsphere.client.storage.adapters;

public class SerialAttachedStorageAdapterSummaryData extends StorageAdapterSummaryData {
   public String nodeWorldWideName;
}
