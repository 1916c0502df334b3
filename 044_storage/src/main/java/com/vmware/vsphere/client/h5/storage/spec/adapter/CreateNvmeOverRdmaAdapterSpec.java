/*
 * Input holding only the RDMA device name for creating an NVMe adapter.
 */
package com.vmware.vsphere.client.h5.storage.spec.adapter;

public class CreateNvmeOverRdmaAdapterSpec {
   public String rdmaDeviceName;
}
