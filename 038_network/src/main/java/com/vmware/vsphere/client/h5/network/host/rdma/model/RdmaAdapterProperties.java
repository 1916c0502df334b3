package com.vmware.vsphere.client.h5.network.host.rdma.model;

/**
 * Contains the transformed result of the RdmaDevice binding data in order to be displayed in the UI
 */
public class RdmaAdapterProperties {

   public String deviceName;
   public String description;
   /**
    * Plain int fields default to 0 when never assigned.
    */
   public int mtu;
   public int speedInMbps;
}
