/*
 * Per-adapter counts of targets, devices and paths, tied to an adapter key.
 */
package com.vmware.vsphere.client.storage.adapters;

public class StorageAdapterTopologyCountData {
   public String adapterKey;
   public int numberOfTargets;
   public int numberOfDevices;
   public int numberOfPaths;
}
