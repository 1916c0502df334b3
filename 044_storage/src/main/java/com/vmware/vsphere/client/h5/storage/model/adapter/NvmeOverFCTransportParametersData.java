/*
 * Carries the node and port world wide names used as FC transport parameters.
 */
package com.vmware.vsphere.client.h5.storage.model.adapter;

public class NvmeOverFCTransportParametersData {
   public String nodeWorldWideName;
   public String portWorldWideName;
}
