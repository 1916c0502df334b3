/*
 * Input for connecting an NVMe over Fibre Channel controller; the boxed Integer fields may stay
 * null, while the primitive auto-discovery flag defaults to false.
 */
package com.vmware.vsphere.client.h5.storage.spec.adapter;

public class NvmeOverFibreChannelControllerConnectSpec {
   public String hbaName;
   public String subnqn;
   public String nodeWorldWideName;
   public String portWorldWideName;
   public Integer adminQueueSize;
   public Integer keepAliveTimeout;
   public Integer controllerId;
   public boolean isTransportDataAutoDiscovered;
}
