/*
 * Three strings: an uplink port key, its name, and the backing physical NIC.
 */
package com.vmware.vsphere.client.network;

public class UplinkPortSpec {
   public String uplinkPortKey;
   public String uplinkPortName;
   public String backingPhysicalNic;
}
