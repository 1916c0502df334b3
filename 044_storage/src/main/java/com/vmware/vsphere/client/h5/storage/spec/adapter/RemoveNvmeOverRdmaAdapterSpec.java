/*
 * Input naming the HBA device of the NVMe over RDMA adapter to remove.
 */
package com.vmware.vsphere.client.h5.storage.spec.adapter;

public class RemoveNvmeOverRdmaAdapterSpec {
   public String hbaDeviceName;
}
