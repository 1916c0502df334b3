/*
 * Adds formatted node and port world wide name strings to the base adapter record.
 */
package com.vmware.vsphere.client.h5.storage.data.adapters;

public class FibreChannelStorageAdapterData extends StorageAdapterData {
   public String formattedNodeWorldWideName;
   public String formattedPortWorldWideName;
}
