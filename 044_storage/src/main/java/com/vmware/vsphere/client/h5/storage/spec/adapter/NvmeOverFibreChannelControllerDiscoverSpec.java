/*
 * Input for Fibre Channel controller discovery; every field is a reference type, so each may stay
 * null.
 */
package com.vmware.vsphere.client.h5.storage.spec.adapter;

public class NvmeOverFibreChannelControllerDiscoverSpec {
   public String hbaName;
   public String nodeWorldWideName;
   public String portWorldWideName;
   public Boolean rootDiscoveryController;
   public Boolean autoConnect;
}
