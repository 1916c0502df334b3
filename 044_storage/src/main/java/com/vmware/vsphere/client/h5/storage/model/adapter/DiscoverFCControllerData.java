/*
 * Plain data for one controller found by FC discovery: subnqn, subsystem type, transport
 * parameters, ID.
 */
package com.vmware.vsphere.client.h5.storage.model.adapter;

public class DiscoverFCControllerData {
   public String subnqn;
   public String subsystemType;
   public NvmeOverFCTransportParametersData transportParameters;
   public int controllerId;
}
