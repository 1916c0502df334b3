/*
 * Plain holder of two strings describing one RDMA device.
 */
package com.vmware.vsphere.client.h5.storage.data.adapters;

public class RdmaDeviceData {
   public String deviceName;
   public String device;
}
