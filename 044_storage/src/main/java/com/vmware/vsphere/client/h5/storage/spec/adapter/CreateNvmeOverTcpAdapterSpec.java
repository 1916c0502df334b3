/*
 * Input holding only the pnic value for creating an NVMe over TCP adapter.
 */
package com.vmware.vsphere.client.h5.storage.spec.adapter;

public class CreateNvmeOverTcpAdapterSpec {
   public String pnic;
}
