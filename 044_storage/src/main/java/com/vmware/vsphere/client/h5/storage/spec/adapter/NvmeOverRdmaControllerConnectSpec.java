/*
 * Input for connecting an NVMe over RDMA controller by address, family and port; Integer fields
 * may be null.
 */
package com.vmware.vsphere.client.h5.storage.spec.adapter;

public class NvmeOverRdmaControllerConnectSpec {
   public String hbaName;
   public String subnqn;
   public String address;
   public String addressFamily;
   public Integer portNumber;
   public Integer adminQueueSize;
   public Integer keepAliveTimeout;
   public Integer controllerId;
}
