/*
 * Input for TCP controller discovery by address, port and digest setting; Boolean fields may be
 * null.
 */
package com.vmware.vsphere.client.h5.storage.spec.adapter;

public class NvmeOverTcpControllerDiscoverSpec {
   public String hbaName;
   public String address;
   public Integer portNumber;
   public String digestVerification;
   public Boolean rootDiscoveryController;
   public Boolean autoConnect;
}
