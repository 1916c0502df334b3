/*
 * Describes a MAC address match by an int operation code, address and wildcard mask.
 */
package com.vmware.vsphere.client.h5.network.dvportgroup.trafficfilter.model;

import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class DvpgMacAddressModel {
   public int operation;
   public String macAddress;
   public String wildcardMask;
}
