package com.vmware.vsphere.client.h5.network.host.netstack.model;

/**
 * Model to represent fields in host network route table entries
 *
 */
public class NetStackRouteTableEntry {

   public String deviceName;
   public String network;
   public String gateway;
   public String subnetMask;
   /**
    * Boxed, so it may be null, like subnetMask.
    */
   public Integer prefixLength;
}
