/*
 * Plain mutable holder describing one NVMe controller: the adapter it belongs to, how it is
 * reached, and its hardware identity.
 */
package com.vmware.vsphere.client.h5.storage.data.adapters;

public class HostNvmeControllerData {
   public String adapter;
   public String name;
   public Integer controllerNumber;
   public String subsystemNQN;
   public String transportType;
   public boolean fusedOperationSupported;
   public String model;
   public String firmwareVersion;
   public String serialNumber;
}
