/*
 * Input for RDMA controller discovery by address, family and port; Boolean fields may be null.
 */
package com.vmware.vsphere.client.h5.storage.spec.adapter;

public class NvmeOverRdmaControllerDiscoverSpec {
   public String hbaName;
   public String address;
   public String addressFamily;
   public Integer portNumber;
   public Boolean rootDiscoveryController;
   public Boolean autoConnect;
}
