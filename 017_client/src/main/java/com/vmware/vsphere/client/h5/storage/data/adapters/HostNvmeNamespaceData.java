/*
 * Plain holder naming an NVMe namespace and its adapter, with size counted in blocks.
 */
package com.vmware.vsphere.client.h5.storage.data.adapters;

public class HostNvmeNamespaceData {
   public String adapter;
   public String name;
   public int blockSize;
   public long capacityInBlocks;
}
