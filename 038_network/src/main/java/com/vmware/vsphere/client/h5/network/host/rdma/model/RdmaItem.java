package com.vmware.vsphere.client.h5.network.host.rdma.model;

/**
 * Contains transformed data for the RdmaAdapter in a centralized place
 */
public class RdmaItem {
   // Example vmrdma0
   public String deviceName;

   public String key;

   // Example "ixgben:1.17.2"
   public String deviceDriver;

   // Example "Up, 10000 Mbps" or "Down"
   public String state;

   /**
    * The RoCE and iWARP flags below are strings holding "true" or "false", not booleans.
    */
   public String pnicName;

   // Example
   // true
   // false
   public String enabledRoceV1;

   // Example
   // true
   // false
   public String enabledRoceV2;

   // Example
   // true
   // false
   public String iWarpEnabled;
}
