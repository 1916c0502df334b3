/*
 * Input for connecting an NVMe over TCP controller by address and port; Integer fields may be
 * null.
 */
package com.vmware.vsphere.client.h5.storage.spec.adapter;

public class NvmeOverTcpControllerConnectSpec {
   public String hbaName;
   public String subnqn;
   public String address;
   public String digestVerification;
   public Integer portNumber;
   public Integer adminQueueSize;
   public Integer keepAliveTimeout;
   public Integer controllerId;
}
