/*
 * Describes an RDMA device tied to an adapter, all as strings: status, device, protocol and key.
 */
package com.vmware.vsphere.client.network.host.api;

public class RdmaInfo {
   public String status;
   public String device;
   public String protocol;
   public String key;
}
